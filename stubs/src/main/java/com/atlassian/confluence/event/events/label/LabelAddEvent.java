/* Stand-in for the host's event published when a label is put on content. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelAddEvent extends LabelEvent {

	public LabelAddEvent(Label label, Labelable labelled) {
		super(label, labelled);
	}
}
