/* Stand-in for the host's index search; the plug-in only holds it. */
package com.atlassian.confluence.search.v2;

public interface SearchManager {
}
