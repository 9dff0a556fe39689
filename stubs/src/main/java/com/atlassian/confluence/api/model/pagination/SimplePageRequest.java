/* Stand-in for the host API's request of one page of results. */
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest {

	private final int start;
	private final int limit;

	public SimplePageRequest(int start, int limit) {
		this.start = start;
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	public int getStart() {
		return start;
	}
}
