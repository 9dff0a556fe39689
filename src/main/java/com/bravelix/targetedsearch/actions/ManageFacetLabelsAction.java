/*
 * Backs the editor that assigns facet labels to a page. renderLabelsEditor refuses a request
 * without a space key and page id, and getAvailableCategories gives the view the categories
 * visible in that space, sorted by display name, or an empty list when the plugin is not licensed.
 */
package com.bravelix.targetedsearch.actions;

import com.bravelix.targetedsearch.logging.TargetedSearchLog;
import com.bravelix.targetedsearch.model.Category;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ManageFacetLabelsAction extends AbstractTargetedSearchAction {
	/**
	 * 0 means no page id was supplied; renderLabelsEditor treats it as missing.
	 */
	protected long pageId = 0;
	protected String key;

	protected static final String TRUE = "true";
	protected static final String ERROR_MSSG = "Facet label update could not be completed. Please contact your administrator.";

	public String renderLabelsEditor() {
		// Both the space key and the page id are required before the editor can be rendered.
		if (!TextUtils.stringSet(getKey()) || getPageId() == 0) {
			final String errorMessage = "ManageFacetLabelsAction.renderLabelsEditor:  spaceKey and/or pageId is null.";
			addActionError(errorMessage);
			TargetedSearchLog.error(errorMessage);

			return "error";
		}

		return "success";
	}

	public List<Category> getAvailableCategories() {
		if (isLicensed()) {
			// When no visibility mapping exists, the list for the space is the shared cache, so a
			// copy is sorted.
			List<Category> categories = new ArrayList<Category>(Category
					.getFacetCategoriesForSpace(getKey()));

			Collections.sort(categories);

			return categories;
		}

		// Without a license, the editor shows no categories at all.
		return new ArrayList<Category>();
	}

	public long getPageId() {
		return pageId;
	}

	@StrutsParameter
	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public String getKey() {
		return key;
	}

	@StrutsParameter
	public void setKey(String key) {
		this.key = key;
	}
}
