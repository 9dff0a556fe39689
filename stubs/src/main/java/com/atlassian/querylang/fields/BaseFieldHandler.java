/* Stand-in for the host's base of a CQL field handler: its field name and the operators it accepts. */
package com.atlassian.querylang.fields;

import java.util.Set;

public abstract class BaseFieldHandler {

	private final String fieldName;

	protected BaseFieldHandler(String fieldName, boolean independent) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	protected void validateSupportedOp(Enum<?> operator, Set<? extends Enum<?>> supported) {
		if (!supported.contains(operator)) {
			throw new IllegalArgumentException("Operator " + operator + " is not supported for field " + fieldName);
		}
	}
}
