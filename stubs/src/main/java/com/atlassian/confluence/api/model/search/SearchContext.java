/* Stand-in for the host API's search context: the space and content a search is run from. */
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class SearchContext {

	private final String spaceKey;
	private final ContentId contentId;

	private SearchContext(String spaceKey, ContentId contentId) {
		this.spaceKey = spaceKey;
		this.contentId = contentId;
	}

	public static Builder builder() {
		return new Builder();
	}

	public ContentId getContentId() {
		return contentId;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public static class Builder {

		private String spaceKey;
		private ContentId contentId;

		public SearchContext build() {
			return new SearchContext(spaceKey, contentId);
		}

		public Builder contentId(ContentId contentId) {
			this.contentId = contentId;
			return this;
		}

		public Builder spaceKey(String spaceKey) {
			this.spaceKey = spaceKey;
			return this;
		}
	}
}
