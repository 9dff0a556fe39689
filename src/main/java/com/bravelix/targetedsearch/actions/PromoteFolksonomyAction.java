/*
 * Handles a POST that turns a label already on the folksonomy list into a filter in a chosen
 * filter group, and replies with a JSON string instead of a page. Struts sets the label, group key
 * and filter name. validate() records a permission error when the taxonomy can't be edited, and
 * execute() checks the label, validates a newly built filter and saves it into the group.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;
import com.bravelix.targetedsearch.model.TargetedSearch;

import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class PromoteFolksonomyAction extends AbstractTargetedSearchAdminAction {

	protected String label;
	protected String filterGroupKey;
	protected String filterName;

	@PermittedMethods( { HttpMethod.POST })
	public String execute() {
		JSONObject json = new JSONObject();
		// A label not on the folksonomy list stops here with a localised error naming it, and no
		// filter is built.
		if (!Folksonomy.isOnList(getLabel())) {
			json.put("error", getText(
				"com.bravelix.targetedsearch.label.not.in.folksonomy",
				Collections.singletonList(getLabel())));
		}
		else {
			// getFilter() builds a new Filter on each call, so the instance validated here is not
			// the one saved below, though both come from the same three parameters.
			BravelixList<String> errors = getFilter().validate();
			if (!errors.isEmpty()) {
				// Errors are wrapped as an HTML list, so two errors a and b give
				// <ul><li>a</li><li>b</li></ul>.
				String message = "<ul>";
				for (String error : errors) {
					message += "<li>" + error + "</li>";
				}
				message += "</ul>";
				json.put("error", message);
			}
			else {
				getFilterGroup().addFilterAndSave(getFilter());
				json.put("success", true);
			}
		}
		setResult(json.toString());
		// Returns success in every case; failure reaches the caller only through the error key in
		// the JSON.
		return "success";
	}

	public Filter getFilter() {

		return new Filter(getFilterGroup(), getFilterName(), getLabel(), false);
	}

	public FilterGroup getFilterGroup() {

		return FilterGroup.getFilterGroupByKey(getFilterGroupKey());
	}

	public String getFilterGroupKey() {

		return filterGroupKey;
	}

	public List<FilterGroup> getFilterGroups() {

		return FilterGroup.getFilterGroups();
	}

	public String getFilterName() {

		return filterName;
	}

	public String getLabel() {

		return label;
	}

	@StrutsParameter
	public void setFilterGroupKey(String filterGroupKey) {

		this.filterGroupKey = filterGroupKey;
	}

	@StrutsParameter
	public void setFilterName(String filterName) {

		this.filterName = filterName;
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
