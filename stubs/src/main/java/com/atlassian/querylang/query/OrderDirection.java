/* Stand-in for the host's CQL order direction. */
package com.atlassian.querylang.query;

public enum OrderDirection {
	ASC, DESC
}
