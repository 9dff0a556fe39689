package com.bravelix.core.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.bravelix.core.confluence.Confluence;

import java.io.IOException;
import java.util.List;

import org.apache.struts2.ActionSupport;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Base of every action: the page and space a request names, texts from Confluence's i18n, and the
 * multipart request of an upload.
 */
public class BravelixActionSupport extends ActionSupport {

	protected String pageId;
	protected String spaceKey;

	/**
	 * The request as Struts parsed it, when it was a multipart upload; otherwise null.
	 */
	public MultiPartRequestWrapper getMultiPartRequest() {
		return ServletActionContext.getRequest() instanceof MultiPartRequestWrapper
				? (MultiPartRequestWrapper) ServletActionContext.getRequest()
				: null;
	}

	public AbstractPage getPage() {
		return Confluence.getPageOrBlogPost(getPageId());
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * The space of the page the request names, else the space key sent with it.
	 */
	public String getSpaceKey() {
		return getPage() != null ? Confluence.getSpaceKey(getPage()) : spaceKey;
	}

	@Override
	public String getText(String key) {
		return Confluence.getText(key);
	}

	@Override
	public String getText(String key, List<?> args) {
		return Confluence.getText(key, args);
	}

	public WebInterfaceContext getWebInterfaceContext() {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext();
		context.setPage(getPage());
		context.setSpace(Confluence.getSpace(getSpaceKey()));
		context.setCurrentUser(Confluence.getConfluenceUser());
		return context;
	}

	/**
	 * Answers {"success":true} itself, so no result is rendered.
	 */
	protected String jsonSuccess() {
		try {
			ServletActionContext.getResponse().setContentType("application/json");
			ServletActionContext.getResponse().getWriter().write("{\"success\":true}");
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return NONE;
	}

	@StrutsParameter
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@StrutsParameter
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
