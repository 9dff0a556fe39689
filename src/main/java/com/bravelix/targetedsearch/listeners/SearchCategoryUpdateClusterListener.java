/*
 * Listens for search-category update events through the publisher handed to the base listener.
 * When the event is raised on this node, it only writes a debug message. When it arrives from
 * another node inside a cluster wrapper, the FilterGroup caches on this node are reset.
 */
package com.bravelix.targetedsearch.listeners;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.targetedsearch.events.cluster.SearchCategoriesUpdatedClusterEvent;
import com.bravelix.targetedsearch.model.FilterGroup;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Clears caches in FilterGroup when
 * {@link
 * com.bravelix.targetedsearch.events.cluster.SearchCategoriesUpdatedClusterEvent}
 * is received from another node (clearing caches on nodes that did not
 * initiate the change).
 */
@Named
public class SearchCategoryUpdateClusterListener extends BravelixEventListener {

	@Inject
	public SearchCategoryUpdateClusterListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	@EventListener
	public void handleLocalEvent(SearchCategoriesUpdatedClusterEvent event) {
		BravelixLog.logDebug("SearchCategoriesUpdatedClusterEvent received on local node.");
	}

	@EventListener
	public void handleRemoteEvent(ClusterEventWrapper wrapper) {
		// Every cluster event wrapper reaches this handler, so the wrapped event's type is checked
		// first and any other event type is ignored.
		if (wrapper.getEvent() instanceof SearchCategoriesUpdatedClusterEvent) {
			FilterGroup.resetCaches();
		}
	}

}
