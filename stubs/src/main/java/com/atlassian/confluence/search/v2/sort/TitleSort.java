/* Stand-in for the host's order by title. */
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public class TitleSort implements SearchSort {

	private final SearchSort.Order order;

	public TitleSort(SearchSort.Order order) {
		this.order = order;
	}

	@Override
	public SearchSort.Order getOrder() {
		return order;
	}
}
