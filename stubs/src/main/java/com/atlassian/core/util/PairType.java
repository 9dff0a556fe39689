/* Stand-in for the host's key and value pair. */
package com.atlassian.core.util;

public class PairType {

	private final Object key;
	private final Object value;

	public PairType(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
