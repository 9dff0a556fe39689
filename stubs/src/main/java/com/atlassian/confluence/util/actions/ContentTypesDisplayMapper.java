/* Stand-in for the host's CSS classes of content type icons. */
package com.atlassian.confluence.util.actions;

import com.atlassian.confluence.search.v2.SearchResult;

public class ContentTypesDisplayMapper {

	/**
	 * Ignores type, unlike the host, which also uses it; only the extension counts, so "a.PDF"
	 * gives icon-file-pdf.
	 */
	public static String getIconForAttachment(String type, String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return "icon-file-" + (dot < 0 ? "unknown" : fileName.substring(dot + 1).toLowerCase());
	}

	public String getClassName(SearchResult result) {
		return "content-type-" + result.getType().toLowerCase();
	}
}
