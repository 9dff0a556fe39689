/* Stand-in for the host's CQL expression handed to a field handler: its operator. */
package com.atlassian.querylang.fields.expressiondata;

public class SetExpressionData {

	private final Operator operator;

	public SetExpressionData(Operator operator) {
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	public enum Operator {
		IN, NOT_IN
	}
}
