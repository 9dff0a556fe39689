/* Stand-in for the host's page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class AbstractPage extends SpaceContentEntityObject {

	@Override
	public String getUrlPath() {
		return getSpace().getUrlPath() + "/" + URLEncoder.encode(getTitle(), StandardCharsets.UTF_8);
	}
}
