/* Stand-in for the host's users and group memberships, in memory. */
package com.atlassian.confluence.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserAccessor {

	private final Map<String, ConfluenceUser> users = new LinkedHashMap<String, ConfluenceUser>();
	private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();

	public synchronized void addUser(ConfluenceUser user, Set<String> groupNames) {
		users.put(user.getName(), user);
		groups.put(user.getName(), groupNames);
	}

	public synchronized ConfluenceUser getUserByName(String name) {
		return users.get(name);
	}

	public synchronized List<ConfluenceUser> getUsers() {
		// Returns a copied list in this stub, unlike the host's getUsers, which gives a Pager.
		return new ArrayList<ConfluenceUser>(users.values());
	}

	public synchronized boolean hasMembership(String group, ConfluenceUser user) {
		return user != null && groups.getOrDefault(user.getName(), Set.of()).contains(group);
	}
}
