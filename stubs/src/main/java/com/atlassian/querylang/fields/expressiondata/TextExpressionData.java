/* Stand-in for the host's CQL expression handed to a field handler: its operator. */
package com.atlassian.querylang.fields.expressiondata;

public class TextExpressionData {

	private final Operator operator;

	public TextExpressionData(Operator operator) {
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	public enum Operator {
		CONTAINS, NOT_CONTAINS
	}
}
