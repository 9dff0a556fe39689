package com.bravelix.targetedsearch.model;

/**
 * Utility methods for determining if things are a part of ThemePress or not.
 * 
 */
public class ThemePressAwareness {
	protected static final String ARCHITECT_SPACE_KEY = "themepressdefault";

	/**
	 * Is this space used to store the ThemePress architecture.
	 */
	public static boolean isArchitectSpace(String spaceKey) {
		// The match ignores case, and a null key gives false.
		return (ARCHITECT_SPACE_KEY.equalsIgnoreCase(spaceKey));
	}
}
