/*
 * Clears the FilterGroup caches when a space is created, removed or updated, or when any label
 * event concerns a space-level content entity rather than ordinary content. Every handler makes
 * the same single reset call. The cache state is therefore shared with TaxonomyCacheCleaner, which
 * makes that call on a schedule.
 */
package com.bravelix.targetedsearch.listeners;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.targetedsearch.model.FilterGroup;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class SpaceEventListener extends BravelixEventListener
	{
	@Inject
	public SpaceEventListener(@ConfluenceImport EventPublisher eventPublisher)
		{
		super(eventPublisher);
		}

	@EventListener
	public void labelEvent(LabelEvent event)
		{
		Labelable labelable = event.getLabelled();
		// Labels on pages and other ordinary content leave the caches untouched; only label events
		// on SpaceContentEntityObject instances, which carry space-level labels, trigger a reset.
		if (labelable instanceof SpaceContentEntityObject)
			{
			FilterGroup.resetCaches();
			}
		}

	@EventListener
	public void spaceCreateEvent(SpaceCreateEvent event)
		{
		FilterGroup.resetCaches();
		}

	@EventListener
	public void spaceRemoveEvent(SpaceRemoveEvent event)
		{
		FilterGroup.resetCaches();
		}

	@EventListener
	public void spaceUpdateEvent(SpaceUpdateEvent event)
		{
		FilterGroup.resetCaches();
		}

	}
