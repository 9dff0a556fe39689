/*
 * Admin action behind the targeted-search configuration page. Its getters mostly read stored
 * values straight from TargetedSearch, FilterGroup and CascadingLabel statics, and stored lists
 * are joined with ", " for display. Each POST save method passes one bound request field to the
 * matching static saver and returns "success". Comma-separated input is split with
 * BravelixString.splitCommaSeparated before saving. Several tooltip and link getters ignore the
 * bound field and return the stored value instead.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.SearchSettings;
import com.bravelix.targetedsearch.model.TargetedSearch;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfigureTargetedSearchAction extends AbstractTargetedSearchAdminAction {

	/**
	 * Comma-separated category names that saveFilterCategoryOrder splits and stores as the new
	 * order.
	 */
	protected String categories;

	protected String filters;

	/**
	 * Comma-separated group names. The same field feeds both saveCascadePermissions and
	 * saveTaxonomyPermissions, depending on which method the form calls.
	 */
	protected String groups;

	protected String resultTypes;

	protected String moreHelpLink;

	/**
	 * The three tooltip fields are only written by their setters and read by the save methods.
	 * Their getters return the stored tooltip instead.
	 */
	protected String defaultTooltip;

	protected String allTooltip;

	protected String anyTooltip;

	protected String searchMacroParameters;

	@PermittedMethods(HttpMethod.GET)
	public String execute() {
		return "success";
	}

	public String getAllTooltip() {
		return TargetedSearch.getAllFiltersTooltip();
	}

	public String getAnyTooltip() {
		return TargetedSearch.getAnyFiltersTooltip();
	}

	public String getCategories() {
		return categories;
	}

	public String getDefaultTooltip() {
		return TargetedSearch.getDefaultFiltersTooltip();
	}

	public String getFilterCategoryOrder() {
		// Turns the stored order into text such as "Dept, Region". saveFilterCategoryOrder splits
		// the same comma-separated format back into a list.
		return new BravelixList(FilterGroup.filterCategoryOrder()).join(", ");
	}

	public String getFilters() {
		return filters;
	}

	public String getGroups() {
		return groups;
	}

	public String getMoreHelpLink() {
		return TargetedSearch.getMoreHelpLink();
	}

	public String getResultTypes() {
		return resultTypes;
	}

	public String getSearchMacroParameters() {
		return TargetedSearch.getSearchMacroParameters();
	}

	public String getTaxonomyEditorUserGroups() {
		return new BravelixList(TargetedSearch.taxonomyEditorUserGroups()).join(", ");
	}

	public String getUserGroupsWithCascadePermission() {
		return new BravelixList(CascadingLabel.userGroupsWithCascadePermission()).join(", ");
	}

	@Override
	public boolean isRichLinksDisabled() {
		return SearchSettings.isRichLinksDisabled();
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveAllTooltip() {
		TargetedSearch.saveAllFiltersTooltip(allTooltip);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveAnyTooltip() {
		TargetedSearch.saveAnyFiltersTooltip(anyTooltip);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveCascadePermissions() {
		// Replaces the cascade-permission groups with the names split from groups.
		CascadingLabel.saveUserGroupsWithCascadePermission(BravelixString.splitCommaSeparated(getGroups()));
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveDefaultTooltip() {
		TargetedSearch.saveDefaultFiltersTooltip(defaultTooltip);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveFilterCategoryOrder() {
		FilterGroup.saveFilterCategoryOrder(BravelixString.splitCommaSeparated(getCategories()));
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveMoreHelpLink() {
		TargetedSearch.saveMoreHelpLink(moreHelpLink);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveSearchMacroParameters() {
		TargetedSearch.saveSearchMacroParameters(searchMacroParameters);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveTaxonomyPermissions() {
		// Replaces the taxonomy-editor groups from the same groups field.
		TargetedSearch.saveTaxonomyEditorUserGroups(BravelixString.splitCommaSeparated(getGroups()));
		return "success";
	}

	@StrutsParameter
	public void setAllTooltip(String allTooltip) {
		this.allTooltip = allTooltip;
	}

	@StrutsParameter
	public void setAnyTooltip(String anyTooltip) {
		this.anyTooltip = anyTooltip;
	}

	@StrutsParameter
	public void setCategories(String categories) {
		this.categories = categories;
	}

	@StrutsParameter
	public void setDefaultTooltip(String defaultTooltip) {
		this.defaultTooltip = defaultTooltip;
	}

	@StrutsParameter
	public void setFilters(String filters) {
		this.filters = filters;
	}

	@StrutsParameter
	public void setGroups(String groups) {
		this.groups = groups;
	}

	@StrutsParameter
	public void setMoreHelpLink(String moreHelpLink) {
		this.moreHelpLink = moreHelpLink;
	}

	@StrutsParameter
	public void setSearchMacroParameters(String searchMacroParameters) {
		this.searchMacroParameters = searchMacroParameters;
	}

	@StrutsParameter
	public void setResultTypes(String resultTypes) {
		this.resultTypes = resultTypes;
	}

}
