package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;

import java.util.Collections;
import java.util.List;

/**
 * Returns basic information about a page, specifically the available labels and
 * folksonomy.
 * 
 */
@AnonymousSiteAccess
public class BasicInformationAction extends AbstractTargetedSearchAction {

	@PermittedMethods({ HttpMethod.GET })
	@AnonymousSiteAccess
	public String execute() {

		JSONObject json = new JSONObject();
		JSONArray folksonomy = new JSONArray();

		for (String label : getFolksonomy()) {
			folksonomy.put(label);
		}

		// The whole message is built even when debug logging is off, including a cascading label
		// lookup that is repeated for the JSON below.
		BravelixLog.logDebug("Found cascading labels "
				+ CascadingLabel.cascadingLabelsForPage(getPage())
				+ " for page " + getPage() + " with user "
				+ Confluence.getConfluenceUser());

		// JSONObject.put returns the same object, which lets the keys be chained into one
		// response.
		json.put("filterGroups", filterGroupsAsJSON(getAvailableFilterGroups()))
			.put("folksonomy", folksonomy)
			.put("inheritedLabels", Filter.toJSONArray(CascadingLabel.inheritedLabelsForPage(getPage())))
			.put("cascadingLabels", new JSONArray(CascadingLabel.cascadingLabelsForPage(getPage())))
			.put("canCascade", CascadingLabel.canCascadeLabels(getSpaceKey()))
			.put("success", true);

		setResult(json.toString());
		return "success";
	}

	protected JSONArray filterGroupsAsJSON(List<FilterGroup> filterGroups) {
		JSONArray jsonArray = new JSONArray();
		for (FilterGroup filterGroup : filterGroups) {
			jsonArray.put(filterGroup.toJSONObject());
		}
		return jsonArray;
	}

	/**
	 * @return the available content filter groups for this page
	 */
	public List<FilterGroup> getAvailableFilterGroups() {
		// Sorted in place, so the list returned for the space must be mutable. FilterGroup's own
		// ordering decides the result.
		List<FilterGroup> filterGroups = FilterGroup
				.getFilterGroupsForSpace(getSpaceKey());

		// sort groups by their natural order
		Collections.sort(filterGroups);
		return filterGroups;
	}

	/**
	 * Get list of labels in the folksonomy, sorted alphabetically
	 * 
	 * @return folksonomy labels
	 */
	public List<String> getFolksonomy() {
		// Collections.sort works in place, so a copy of the cached folksonomy is sorted.
		List<String> folksonomy = Folksonomy.getFolksonomyCopy();
		Collections.sort(folksonomy);
		return folksonomy;
	}

}
