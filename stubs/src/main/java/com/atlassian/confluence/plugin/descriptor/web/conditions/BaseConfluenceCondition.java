/* Stand-in for the host's base of a web fragment condition. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

public abstract class BaseConfluenceCondition {

	/**
	 * The host hands the fragment's context as "page", "space" and "user".
	 */
	public boolean shouldDisplay(Map<String, Object> context) {
		DefaultWebInterfaceContext webContext = new DefaultWebInterfaceContext();
		webContext.setPage((AbstractPage) context.get("page"));
		webContext.setSpace((Space) context.get("space"));
		webContext.setCurrentUser((ConfluenceUser) context.get("user"));
		return shouldDisplay(webContext);
	}

	protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
