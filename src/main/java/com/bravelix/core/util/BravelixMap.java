/*
 * A HashMap that can also hand out its keys as a new BravelixList, sorted with a null comparator,
 * which means natural order.
 */
package com.bravelix.core.util;

import java.util.HashMap;
import java.util.Map;

public class BravelixMap<K, V> extends HashMap<K, V> {

	public BravelixMap() {
		super();
	}

	public BravelixMap(Map<? extends K, ? extends V> map) {
		super(map);
	}

	public BravelixList<K> sortedKeys() {
		BravelixList<K> keys = new BravelixList<K>(keySet());
		keys.sort(null);
		return keys;
	}
}
