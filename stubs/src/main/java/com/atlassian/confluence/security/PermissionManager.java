/*
 * Stand-in for the host's permission checks. Administrators may do anything. A space is viewed by
 * everyone, or only by its view groups when it has some; logged-in viewers may edit; the space's
 * administrators administer it.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

public class PermissionManager {

	public static final String ADMINISTRATORS_GROUP = "confluence-administrators";

	private final UserAccessor userAccessor;

	public PermissionManager(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public boolean hasCreatePermission(ConfluenceUser user, Object container, Class<?> type) {
		return hasPermission(user, Permission.EDIT, container);
	}

	public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
		Space space = spaceOf(target);
		if (space == null) {
			return false;
		}
		if (isConfluenceAdministrator(user)) {
			return true;
		}
		boolean view = space.getViewGroups().isEmpty()
				|| space.getViewGroups().stream().anyMatch(group -> userAccessor.hasMembership(group, user));
		switch (permission) {
			case VIEW:
				return view;
			case EDIT:
				return view && user != null;
			default:
				return user != null && space.getAdministrators().contains(user.getName());
		}
	}

	public boolean isConfluenceAdministrator(ConfluenceUser user) {
		return userAccessor.hasMembership(ADMINISTRATORS_GROUP, user);
	}

	/**
	 * The space of a space, of content in it, or of the content an attachment belongs to.
	 */
	public static Space spaceOf(Object target) {
		if (target instanceof Attachment) {
			target = ((Attachment) target).getContainer();
		}
		if (target instanceof SpaceContentEntityObject) {
			return ((SpaceContentEntityObject) target).getSpace();
		}
		return target instanceof Space ? (Space) target : null;
	}
}
