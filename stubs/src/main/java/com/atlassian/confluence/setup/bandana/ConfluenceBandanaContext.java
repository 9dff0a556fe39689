/* Stand-in for the host's settings context: one space, or the global settings. */
package com.atlassian.confluence.setup.bandana;

public class ConfluenceBandanaContext {

	public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext("");

	private final String spaceKey;

	public ConfluenceBandanaContext(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKey() {
		return spaceKey;
	}
}
