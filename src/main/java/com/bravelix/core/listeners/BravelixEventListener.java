package com.bravelix.core.listeners;

import com.atlassian.event.api.EventPublisher;

/**
 * Base of the plug-in's listeners: each registers itself, so its @EventListener methods receive
 * the events published after it is created.
 */
public class BravelixEventListener {

	protected EventPublisher eventPublisher;

	public BravelixEventListener(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		eventPublisher.register(this);
	}
}
