/* Stand-in for the host's version number. */
package com.atlassian.confluence.util;

public class GeneralUtil {

	public static String getVersionNumber() {
		return "10.0.0";
	}
}
