/* Stand-in for the host's attachment: a file held by a page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Attachment extends ContentEntityObject {

	private ContentEntityObject container;
	private String mediaType;

	public ContentEntityObject getContainer() {
		return container;
	}

	public String getFileName() {
		return getTitle();
	}

	public String getMediaType() {
		return mediaType;
	}

	@Override
	public String getType() {
		return "attachment";
	}

	@Override
	public String getUrlPath() {
		return "/download/attachments/" + container.getId() + "/"
				+ URLEncoder.encode(getFileName(), StandardCharsets.UTF_8).replace("+", "%20");
	}

	public void setContainer(ContentEntityObject container) {
		this.container = container;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
}
