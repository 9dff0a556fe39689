package com.bravelix.core.util;

/**
 * String helpers; every method takes null.
 */
public class BravelixString {

	/**
	 * A CSS class name: lower case, with each run of other characters than letters and digits
	 * turned into one hyphen. "Product Line" gives "product-line".
	 */
	public static String classify(String text) {
		return trimToString(text).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	public static String escapeXML(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * True when the text holds anything but white space.
	 */
	public static boolean isSet(String text) {
		return text != null && !text.isBlank();
	}

	public static String removeTags(String text) {
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	/**
	 * Splits on white space, the form that BravelixList.join() writes.
	 */
	public static BravelixList<String> split(String text) {
		return split(text, "\\s+");
	}

	/**
	 * The delimiter is a regular expression. Entries are trimmed and blank ones dropped, so an
	 * unset text gives an empty list.
	 */
	public static BravelixList<String> split(String text, String delimiter) {
		BravelixList<String> result = new BravelixList<String>();
		if (!isSet(text)) {
			return result;
		}
		for (String part : text.split(delimiter)) {
			if (isSet(part)) {
				result.add(part.trim());
			}
		}
		return result;
	}

	public static BravelixList<String> splitCommaOrSpaceSeparated(String text) {
		return split(text, "[,\\s]+");
	}

	public static BravelixList<String> splitCommaSeparated(String text) {
		return split(text, ",");
	}

	public static String trimToNull(String text) {
		return isSet(text) ? text.trim() : null;
	}

	public static String trimToString(String text) {
		return text == null ? "" : text.trim();
	}
}
