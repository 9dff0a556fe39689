/* Stand-in for the host's event published when a label is taken off content. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelRemoveEvent extends LabelEvent {

	public LabelRemoveEvent(Label label, Labelable labelled) {
		super(label, labelled);
	}
}
