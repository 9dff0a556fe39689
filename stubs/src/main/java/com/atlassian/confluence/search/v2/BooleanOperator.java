/* Stand-in for the host's operator joining the terms of a text query. */
package com.atlassian.confluence.search.v2;

public enum BooleanOperator {
	AND, OR
}
