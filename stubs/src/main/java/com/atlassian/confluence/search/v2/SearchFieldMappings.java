/* Stand-in for the host's index fields of labels: each "namespace:name", and all names as one text. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.plugins.index.api.mapping.StringFieldMapping;

public class SearchFieldMappings {

	public static final StringFieldMapping LABEL = StringFieldMapping.builder("label").build();
	public static final StringFieldMapping LABEL_TEXT = StringFieldMapping.builder("labelText").build();
}
