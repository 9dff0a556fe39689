package com.bravelix.core.util;

import java.util.UUID;

public class SafeId {

	/**
	 * An id unique across nodes and restarts, safe in JSON keys, HTML ids and CSS selectors.
	 */
	public static String globalSafeId() {
		return "id" + UUID.randomUUID().toString().replace("-", "");
	}
}
