/* Stand-in for the host's query on the text of one index field; a quoted query is one phrase. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

public class TextFieldQuery implements SearchQuery {

	private final String fieldName;
	private final String rawQuery;
	private final BooleanOperator operator;

	public TextFieldQuery(String fieldName, String rawQuery, BooleanOperator operator) {
		this.fieldName = fieldName;
		this.rawQuery = rawQuery;
		this.operator = operator;
	}

	public String getFieldName() {
		return fieldName;
	}

	public BooleanOperator getOperator() {
		return operator;
	}

	public String getRawQuery() {
		return rawQuery;
	}
}
