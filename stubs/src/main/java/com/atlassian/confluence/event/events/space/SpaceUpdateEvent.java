/* Stand-in for the host's event published when a space is updated. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public class SpaceUpdateEvent extends ConfluenceEvent {

	public SpaceUpdateEvent(Space space) {
		super(space);
	}
}
