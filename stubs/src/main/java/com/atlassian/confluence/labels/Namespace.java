/* Stand-in for the host's label namespaces: global labels on content, team labels (categories) on spaces. */
package com.atlassian.confluence.labels;

public final class Namespace {

	public static final Namespace GLOBAL = new Namespace("global");
	public static final Namespace TEAM = new Namespace("team");

	private final String prefix;

	private Namespace(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return prefix;
	}
}
