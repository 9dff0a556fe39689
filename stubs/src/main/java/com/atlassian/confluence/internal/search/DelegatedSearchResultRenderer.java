/* Stand-in for the host's renderer of search results; the plug-in only holds it. */
package com.atlassian.confluence.internal.search;

public interface DelegatedSearchResultRenderer {
}
