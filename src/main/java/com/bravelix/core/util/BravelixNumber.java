package com.bravelix.core.util;

public class BravelixNumber {

	/**
	 * Text that is no number gives 0, which no content id takes.
	 */
	public static long parseLong(String text) {
		try {
			return Long.parseLong(BravelixString.trimToString(text));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
