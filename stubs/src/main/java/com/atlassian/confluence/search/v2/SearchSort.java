/* Stand-in for the host's order of search results. */
package com.atlassian.confluence.search.v2;

public interface SearchSort {

	Order getOrder();

	enum Order {
		ASCENDING, DESCENDING
	}
}
