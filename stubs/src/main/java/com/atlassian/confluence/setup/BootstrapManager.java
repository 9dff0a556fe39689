/* Stand-in for the host's home directory and its temp directory. */
package com.atlassian.confluence.setup;

import java.io.File;

public class BootstrapManager {

	private final File confluenceHome;

	public BootstrapManager(File confluenceHome) {
		this.confluenceHome = confluenceHome;
	}

	public File getConfluenceHome() {
		return confluenceHome;
	}

	public File getTempDirectory() {
		return new File(confluenceHome, "temp");
	}
}
