/* Stand-in for the host's event published when a space is removed. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends ConfluenceEvent {

	public SpaceRemoveEvent(Space space) {
		super(space);
	}
}
