/* Stand-in for the host's default velocity context: the velocity context items the plug-ins register. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {

	private static final Map<String, Object> CONTEXT_ITEMS = new HashMap<String, Object>();

	public static void addContextItem(String key, Object item) {
		CONTEXT_ITEMS.put(key, item);
	}

	public static Map<String, Object> defaultVelocityContext() {
		return new HashMap<String, Object>(CONTEXT_ITEMS);
	}
}
