/* Stand-in for the host's helpers of CQL field handlers. */
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.fields.expressiondata.TextExpressionData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class V2FieldHandlerHelper {

	/**
	 * One query that matches when the query for any of the values matches.
	 */
	public static SearchQuery joinSingleValueSearchQueries(Iterable<String> values,
			Function<String, ? extends SearchQuery> toQuery) {
		List<SearchQuery> queries = new ArrayList<SearchQuery>();
		for (String value : values) {
			queries.add(toQuery.apply(value));
		}
		return new BooleanQuery(queries);
	}

	public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, EqualityExpressionData data) {
		return new V2SearchQueryWrapper(query, data.getOperator() == EqualityExpressionData.Operator.NOT_EQUALS);
	}

	public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, SetExpressionData data) {
		return new V2SearchQueryWrapper(query, data.getOperator() == SetExpressionData.Operator.NOT_IN);
	}

	public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, TextExpressionData data) {
		return new V2SearchQueryWrapper(query, data.getOperator() == TextExpressionData.Operator.NOT_CONTAINS);
	}
}
