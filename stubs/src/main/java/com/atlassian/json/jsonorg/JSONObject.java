/*
 * Stand-in for the host's org.json-style JSON object, on the served org.json package. Nested
 * objects and arrays come back as this package's types, so callers may cast them.
 */
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String json) {
		super(json);
	}

	static Object own(Object value) {
		if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
			return new JSONObject(value.toString());
		}
		if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
			return new JSONArray(value.toString());
		}
		return value;
	}

	@Override
	public Object get(String key) {
		return own(super.get(key));
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}

	/**
	 * The text of any value: a stored boolean reads back as "true" or "false".
	 */
	@Override
	public String getString(String key) {
		return String.valueOf(super.get(key));
	}

	@Override
	public JSONObject put(String key, Object value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, boolean value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, int value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, long value) {
		super.put(key, value);
		return this;
	}
}
