/* Stand-in for the host's settings store: values by context and key, in memory. */
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {

	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	private static String key(ConfluenceBandanaContext context, String key) {
		return context.getSpaceKey() + "/" + key;
	}

	public Object getValue(ConfluenceBandanaContext context, String key) {
		return values.get(key(context, key));
	}

	/**
	 * A null value removes the setting.
	 */
	public void setValue(ConfluenceBandanaContext context, String key, Object value) {
		if (value == null) {
			values.remove(key(context, key));
		} else {
			values.put(key(context, key), value);
		}
	}
}
