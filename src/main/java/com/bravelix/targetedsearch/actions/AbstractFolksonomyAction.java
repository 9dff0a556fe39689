/*
 * Holds the label and page id that Struts binds from request parameters for the folksonomy
 * actions; subclasses read them once binding is done, and getPage looks the content up by the
 * stored id.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Base class for all actions that work with folksonomy quick entry
 */
public abstract class AbstractFolksonomyAction extends AbstractTargetedSearchAction {

	protected String label;
	protected String pageId;

	public String getLabel() {
		return label;
	}

	@Override
	public AbstractPage getPage() {
		// The page is looked up again on every call rather than cached.
		return Confluence.getPageOrBlogPost(getPageId());
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@StrutsParameter
	public void setLabel(String label) {
		this.label = label;
	}

	@StrutsParameter
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

}
