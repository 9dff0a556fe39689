/* Stand-in for the host's guard of temp-directory downloads: a file is served only to the user it was allowed to. */
package com.atlassian.confluence.importexport.resource;

import com.atlassian.confluence.user.ConfluenceUser;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadResourceManager {

	private final Map<File, String> allowed = new ConcurrentHashMap<File, String>();

	public void allowDownload(ConfluenceUser user, File file) {
		allowed.put(file, user == null ? "" : user.getName());
	}

	public boolean isAllowed(ConfluenceUser user, File file) {
		return (user == null ? "" : user.getName()).equals(allowed.get(file));
	}
}
