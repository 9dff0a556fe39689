/*
 * Stand-in for the host's label manager: labels put on and taken off content, the label events the
 * host publishes, and the content re-indexed after the listeners ran (the host's index queue is
 * flushed later).
 */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventPublisher;

public class LabelManager {

	private final EventPublisher eventPublisher;
	private final ConfluenceIndexer confluenceIndexer;

	public LabelManager(EventPublisher eventPublisher, ConfluenceIndexer confluenceIndexer) {
		this.eventPublisher = eventPublisher;
		this.confluenceIndexer = confluenceIndexer;
	}

	public void addLabel(Labelable labelled, Label label) {
		synchronized (labelled) {
			if (labelled.getLabels().contains(label)) {
				return;
			}
			labelled.getLabels().add(label);
		}
		eventPublisher.publish(new LabelAddEvent(label, labelled));
		confluenceIndexer.reIndex((ContentEntityObject) labelled);
	}

	public void removeLabel(Labelable labelled, Label label) {
		synchronized (labelled) {
			if (!labelled.getLabels().remove(label)) {
				return;
			}
		}
		eventPublisher.publish(new LabelRemoveEvent(label, labelled));
		confluenceIndexer.reIndex((ContentEntityObject) labelled);
	}
}
