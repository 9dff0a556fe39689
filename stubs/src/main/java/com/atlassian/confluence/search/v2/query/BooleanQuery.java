/* Stand-in for the host's query that matches when any of its queries matches. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class BooleanQuery implements SearchQuery {

	private final List<SearchQuery> shouldQueries;

	public BooleanQuery(List<SearchQuery> shouldQueries) {
		this.shouldQueries = shouldQueries;
	}

	public List<SearchQuery> getShouldQueries() {
		return shouldQueries;
	}
}
