/*
 * Admin action for the folksonomy label list. The getters give a sorted copy of the folksonomy and
 * the filter groups. ignoreLabel removes one label and reports the outcome as a JSON string
 * through setResult, and validate blocks users without taxonomy-edit rights.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;
import com.bravelix.targetedsearch.model.TargetedSearch;

import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ManageFolksonomyAction extends AbstractTargetedSearchAdminAction {

	protected String label;

	public List<String> getFolksonomy() {
		List<String> folksonomy = Folksonomy.getFolksonomyCopy();
		Collections.sort(folksonomy);
		return folksonomy;
	}

	public List<FilterGroup> getFilterGroups() {
		// Returns FilterGroup.getFilterGroups() as is, without the sorting
		// ConfigureSearchFiltersAction applies.
		return FilterGroup.getFilterGroups();
	}

	public String getLabel() {
		return label;
	}

	@PermittedMethods(HttpMethod.POST)
	public String ignoreLabel() {
		JSONObject json = new JSONObject();
		// The result is either an "error" key with a message or "success": true. The method
		// returns "success" in both cases, so the client must check the JSON keys.
		if (!Folksonomy.isOnList(getLabel())) {
			// The message text has the label filled in as its only argument.
			json.put("error", getText("com.bravelix.targetedsearch.label.not.in.folksonomy", Collections.singletonList(getLabel())));
		} else {
			Folksonomy.delete(getLabel());
			json.put("success", true);
		}
		setResult(json.toString());
		return "success";
	}

	@StrutsParameter
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void validate() {
		if (!TargetedSearch.canEditTaxonomy()) {
			addActionError(Confluence.getText("config.insufficient.permissions"));
		}
	}

}
