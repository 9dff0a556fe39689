/* Stand-in for the host's user. */
package com.atlassian.confluence.user;

public class ConfluenceUser {

	private final String name;
	private final String fullName;

	public ConfluenceUser(String name, String fullName) {
		this.name = name;
		this.fullName = fullName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
