/* Stand-in for the host's index search result. */
package com.atlassian.confluence.search.v2;

public interface SearchResult {

	String getContent();

	String getDisplayTitle();

	String getField(String name);

	String getSpaceKey();

	String getType();
}
