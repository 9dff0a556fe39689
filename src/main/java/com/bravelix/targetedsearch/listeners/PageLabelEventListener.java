/*
 * Listens for label add and remove events and passes them to CascadingLabel, with the label's
 * name, only when the labelled object is a Page. Labels on any other content are ignored. Both
 * handlers are named labelEvent, and the event framework tells them apart by their event parameter
 * type.
 */
package com.bravelix.targetedsearch.listeners;

import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.targetedsearch.model.CascadingLabel;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class PageLabelEventListener extends BravelixEventListener
	{
	@Inject
	public PageLabelEventListener(@ConfluenceImport EventPublisher eventPublisher)
		{
		super(eventPublisher);
		}

	@EventListener
	public void labelEvent(LabelAddEvent event)
		{
		Labelable labelable = event.getLabelled();
		String label = event.getLabel().getName();
		// Blog posts, attachments and other Labelable content fail this check and never reach
		// CascadingLabel.
		if (labelable instanceof Page)
			{
			CascadingLabel.labelAddedToPage((Page) labelable, label);
			}
		}

	@EventListener
	public void labelEvent(LabelRemoveEvent event)
		{
		Labelable labelable = event.getLabelled();
		String label = event.getLabel().getName();
		if (labelable instanceof Page)
			{
			CascadingLabel.labelRemovedFromPage((Page) labelable, label);
			}
		}

	}
