package com.bravelix.targetedsearch.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

/**
 * Fired when search categories are updated, so other nodes in a cluster will
 * reset their caches ({@link
 * com.bravelix.targetedsearch.model.FilterGroup#resetCaches()}).
 */
public class SearchCategoriesUpdatedClusterEvent extends ConfluenceEvent implements ClusterEvent {

	/**
	 * Implementing ClusterEvent marks this event for delivery to other nodes; the source goes
	 * straight to ConfluenceEvent.
	 */
	public SearchCategoriesUpdatedClusterEvent(Object src) {
		super(src);
	}

}
