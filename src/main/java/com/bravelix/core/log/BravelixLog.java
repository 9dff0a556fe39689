package com.bravelix.core.log;

import com.bravelix.targetedsearch.logging.TargetedSearchLog;

/**
 * Writes through TargetedSearchLog. Debug lines are written only when the system property
 * bravelix.debug is true.
 */
public class BravelixLog {

	public static void log(String message) {
		TargetedSearchLog.info(message);
	}

	public static void logDebug(String message) {
		if (Boolean.getBoolean("bravelix.debug")) {
			TargetedSearchLog.info(message);
		}
	}

	public static void logError(String message) {
		TargetedSearchLog.error(message);
	}

	public static void logError(String message, Exception ex) {
		TargetedSearchLog.error(message, ex);
	}

	public static void logWarning(String message) {
		TargetedSearchLog.warn(message);
	}
}
