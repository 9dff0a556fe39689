/* Stand-in for the host's CSS classes of content icons. */
package com.atlassian.confluence.content.ui;

import com.atlassian.confluence.core.ContentEntityObject;

public class ContentUiSupport {

	public String getIconCssClass(ContentEntityObject entity) {
		return "content-type-" + entity.getType();
	}
}
