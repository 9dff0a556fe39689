/* Stand-in for the host's space manager: spaces in memory, with the space events the host publishes. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager {

	private final Map<String, Space> spaces = new ConcurrentHashMap<String, Space>();
	private final ContentEntityManager contentEntityManager;
	private final EventPublisher eventPublisher;

	public SpaceManager(ContentEntityManager contentEntityManager, EventPublisher eventPublisher) {
		this.contentEntityManager = contentEntityManager;
		this.eventPublisher = eventPublisher;
	}

	public void createSpace(Space space) {
		contentEntityManager.saveContentEntity(space.getDescription());
		spaces.put(space.getKey(), space);
		eventPublisher.publish(new SpaceCreateEvent(space));
	}

	public List<Space> getAllSpaces() {
		List<Space> all = new ArrayList<Space>(spaces.values());
		all.sort((a, b) -> a.getKey().compareTo(b.getKey()));
		return all;
	}

	public Space getSpace(String key) {
		return spaces.get(key);
	}

	/**
	 * Only the space itself is dropped here, and its description stays with the content manager,
	 * whereas Confluence deletes a space's content along with it.
	 */
	public void removeSpace(String key) {
		Space space = spaces.remove(key);
		if (space != null) {
			eventPublisher.publish(new SpaceRemoveEvent(space));
		}
	}

	public void saveSpace(Space space) {
		spaces.put(space.getKey(), space);
		eventPublisher.publish(new SpaceUpdateEvent(space));
	}
}
