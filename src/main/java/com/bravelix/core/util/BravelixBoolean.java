package com.bravelix.core.util;

public class BravelixBoolean {

	/**
	 * "true", and "on" as an HTML checkbox sends it, in any case, are true; anything else is
	 * false.
	 */
	public static boolean booleanValue(String value) {
		return "true".equalsIgnoreCase(BravelixString.trimToString(value))
				|| "on".equalsIgnoreCase(BravelixString.trimToString(value));
	}
}
