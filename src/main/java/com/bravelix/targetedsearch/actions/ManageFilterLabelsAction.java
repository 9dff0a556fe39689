/*
 * Renders the filter-label editor for a page and supplies the editor's lists. renderLabelsEditor
 * succeeds only when both key and pageId are set; pageId comes from the superclass getter. The
 * editor gets the filter groups for the space in key and the folksonomy labels, both sorted.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;

import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ManageFilterLabelsAction extends AbstractTargetedSearchAction {

	/**
	 * Space key, as shown by getFilterGroupsForSpace and by the error text in renderLabelsEditor.
	 */
	protected String key;

	protected static final String TRUE = "true";

	protected static final String ERROR_MSSG = "Filter label update could not be completed. Please contact your administrator.";

	@PermittedMethods(HttpMethod.GET)
	public String renderLabelsEditor() {
		// Both values are needed. If either is missing, the action error is added and "error" is
		// returned.
		if (BravelixString.isSet(getKey()) && BravelixString.isSet(getPageId())) {
			return "success";
		} else {
			addActionError("ManageFilterLabelsAction.renderLabelsEditor:  spaceKey and/or pageId is null.");
			return "error";
		}
	}

	public List<FilterGroup> getAvailableFilterGroups() {
		List<FilterGroup> filterGroups = FilterGroup.getFilterGroupsForSpace(getKey());
		// Sorts the returned list in place by FilterGroup's natural order.
		Collections.sort(filterGroups);
		return filterGroups;
	}

	public List<String> getFolksonomy() {
		List<String> folksonomy = Folksonomy.getFolksonomyCopy();
		// A copy of the folksonomy is sorted, not the cached list.
		Collections.sort(folksonomy);
		return folksonomy;
	}

	public String getKey() {
		return key;
	}

	@StrutsParameter
	public void setKey(String key) {
		this.key = key;
	}

}
