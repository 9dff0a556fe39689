/* Stand-in for the host's content that carries labels. */
package com.atlassian.confluence.labels;

import java.util.List;

public interface Labelable {
	List<Label> getLabels();
}
