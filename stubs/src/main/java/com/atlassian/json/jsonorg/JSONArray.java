/*
 * Stand-in for the host's org.json-style JSON array, on the served org.json package. Elements
 * come back as this package's types; strings() and objects() iterate them typed.
 */
package com.atlassian.json.jsonorg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String json) {
		super(json);
	}

	public JSONArray(Collection<?> values) {
		super(values);
	}

	@Override
	public Object get(int index) {
		return JSONObject.own(super.get(index));
	}

	@Override
	public Iterator<Object> iterator() {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < length(); i++) {
			values.add(get(i));
		}
		return values.iterator();
	}

	public Iterable<JSONObject> objects() {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (Object value : this) {
			objects.add((JSONObject) value);
		}
		return objects;
	}

	@Override
	public JSONArray put(Object value) {
		super.put(value);
		return this;
	}

	public Iterable<String> strings() {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < length(); i++) {
			strings.add(String.valueOf(super.get(i)));
		}
		return strings;
	}
}
