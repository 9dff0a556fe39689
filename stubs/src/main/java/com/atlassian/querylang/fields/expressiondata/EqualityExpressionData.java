/* Stand-in for the host's CQL expression handed to a field handler: its operator. */
package com.atlassian.querylang.fields.expressiondata;

public class EqualityExpressionData {

	private final Operator operator;

	public EqualityExpressionData(Operator operator) {
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	public enum Operator {
		EQUALS, NOT_EQUALS
	}
}
