/* Stand-in for the host's content store: every page, blog post, attachment and space description, in memory. */
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentEntityManager {

	private final Map<Long, ContentEntityObject> entities = new LinkedHashMap<Long, ContentEntityObject>();
	private long lastId = 1000;

	public synchronized List<ContentEntityObject> getAll() {
		return new ArrayList<ContentEntityObject>(entities.values());
	}

	public synchronized ContentEntityObject getById(long id) {
		return entities.get(id);
	}

	/**
	 * New content gets the next id.
	 */
	public synchronized void saveContentEntity(ContentEntityObject entity) {
		if (entity.getId() == 0) {
			entity.setId(++lastId);
		}
		entities.put(entity.getId(), entity);
	}
}
