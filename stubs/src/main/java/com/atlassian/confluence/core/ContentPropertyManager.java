/* Stand-in for the host's content properties: short string and long text values per content, in memory. */
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentPropertyManager {

	private final Map<String, String> strings = new ConcurrentHashMap<String, String>();
	private final Map<String, String> texts = new ConcurrentHashMap<String, String>();

	private static String key(ContentEntityObject entity, String name) {
		return entity.getId() + "/" + name;
	}

	public String getStringProperty(ContentEntityObject entity, String name) {
		// Nothing in this stub ever stores a string property, so this gives null for any name,
		// unlike the host, whose manager also has a setter for them.
		return strings.get(key(entity, name));
	}

	public String getTextProperty(ContentEntityObject entity, String name) {
		return texts.get(key(entity, name));
	}

	public void removeProperty(ContentEntityObject entity, String name) {
		strings.remove(key(entity, name));
		texts.remove(key(entity, name));
	}

	public void setTextProperty(ContentEntityObject entity, String name, String value) {
		texts.put(key(entity, name), value);
	}
}
