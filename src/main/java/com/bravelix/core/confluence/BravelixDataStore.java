/*
 * Keeps settings in Confluence's Bandana store, under one context per space and the global context
 * for a null or empty key. Booleans are stored as the strings "true" or "false", so getBoolean
 * reads back what setBoolean wrote, and an unset key reads as false.
 */
package com.bravelix.core.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

/**
 * Settings kept by Confluence per space; the space key "" stands for the global settings.
 */
public class BravelixDataStore {

	public static boolean getBoolean(String spaceKey, String key) {
		return Boolean.parseBoolean(getString(spaceKey, key));
	}

	protected static BandanaManager getBandanaManager() {
		return (BandanaManager) Confluence.getComponent("bandanaManager");
	}

	protected static ConfluenceBandanaContext getContext(String spaceKey) {
		// Null and "" both land in the global context, so callers may pass either for global
		// settings.
		return spaceKey == null || spaceKey.isEmpty() ? ConfluenceBandanaContext.GLOBAL_CONTEXT
				: new ConfluenceBandanaContext(spaceKey);
	}

	public static String getString(String spaceKey, String key) {
		// Any stored object comes back through toString, and an unset key gives null rather than
		// "".
		Object value = getBandanaManager().getValue(getContext(spaceKey), key);
		return value == null ? null : value.toString();
	}

	public static void setBoolean(String spaceKey, String key, boolean value) {
		setString(spaceKey, key, Boolean.toString(value));
	}

	public static void setString(String spaceKey, String key, String value) {
		getBandanaManager().setValue(getContext(spaceKey), key, value);
	}
}
