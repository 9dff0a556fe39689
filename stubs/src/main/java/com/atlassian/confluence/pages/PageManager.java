/* Stand-in for the host's page manager, over the in-memory content store. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

public class PageManager {

	private final ContentEntityManager contentEntityManager;

	public PageManager(ContentEntityManager contentEntityManager) {
		this.contentEntityManager = contentEntityManager;
	}

	public AbstractPage getAbstractPage(long id) {
		ContentEntityObject entity = contentEntityManager.getById(id);
		return entity instanceof AbstractPage ? (AbstractPage) entity : null;
	}

	public Page getPage(String spaceKey, String title) {
		for (ContentEntityObject entity : contentEntityManager.getAll()) {
			if (entity instanceof Page && ((Page) entity).getSpace().getKey().equals(spaceKey)
					&& entity.getTitle().equals(title)) {
				return (Page) entity;
			}
		}
		return null;
	}
}
