/* Stand-in for the host's base event. */
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public class ConfluenceEvent extends EventObject {

	public ConfluenceEvent(Object source) {
		super(source);
	}
}
