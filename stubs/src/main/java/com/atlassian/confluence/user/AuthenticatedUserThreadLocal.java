/* Stand-in for the host's current user of the request's thread; null is anonymous. */
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

	private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<ConfluenceUser>();

	public static ConfluenceUser get() {
		return USER.get();
	}

	public static void set(ConfluenceUser user) {
		USER.set(user);
	}
}
