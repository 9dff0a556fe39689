/* Stand-in for the host API's content in search results. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class Content {

	private final ContentId id;

	public Content(ContentId id) {
		this.id = id;
	}

	public ContentId getId() {
		return id;
	}
}
