/* Stand-in for the host's builder of predefined searches; the plug-in only holds it. */
package com.atlassian.confluence.search.service;

public interface PredefinedSearchBuilder {
}
