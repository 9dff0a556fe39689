/* Stand-in for the host's index query. */
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
