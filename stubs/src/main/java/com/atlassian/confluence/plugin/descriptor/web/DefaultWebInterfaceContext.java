/* Stand-in for the host's web fragment context. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashMap;
import java.util.Map;

public class DefaultWebInterfaceContext implements WebInterfaceContext {

	private ConfluenceUser currentUser;
	private AbstractPage page;
	private Space space;
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public static DefaultWebInterfaceContext copyOf(WebInterfaceContext context) {
		DefaultWebInterfaceContext copy = new DefaultWebInterfaceContext();
		copy.setCurrentUser(context.getCurrentUser());
		copy.setPage(context.getPage());
		copy.setSpace(context.getSpace());
		if (context instanceof DefaultWebInterfaceContext) {
			copy.parameters.putAll(((DefaultWebInterfaceContext) context).parameters);
		}
		return copy;
	}

	@Override
	public ConfluenceUser getCurrentUser() {
		return currentUser;
	}

	@Override
	public AbstractPage getPage() {
		return page;
	}

	@Override
	public Space getSpace() {
		return space != null ? space : page == null ? null : page.getSpace();
	}

	@Override
	public String getSpaceKey() {
		return getSpace() == null ? null : getSpace().getKey();
	}

	public void setCurrentUser(ConfluenceUser currentUser) {
		this.currentUser = currentUser;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public void setSpace(Space space) {
		this.space = space;
	}
}
