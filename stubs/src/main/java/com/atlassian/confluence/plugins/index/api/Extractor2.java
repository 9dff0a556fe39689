/* Stand-in for the host's index extractor: the fields and text a plug-in adds to an indexed entity. */
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

	Collection<FieldDescriptor> extractFields(Object searchable);

	StringBuilder extractText(Object searchable);
}
