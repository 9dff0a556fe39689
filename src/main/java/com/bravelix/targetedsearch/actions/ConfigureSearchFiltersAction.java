/*
 * Admin action that edits the shared filter-group taxonomy and a few global search settings from
 * POSTed form fields. Each changing method reads the request-bound string fields through their
 * getters. It then looks up or builds FilterGroup and Filter objects through their static lookups,
 * changes them, and writes the result with FilterGroup.saveFilterGroups. Most of these methods
 * hold the FilterGroup class lock while they look up, change and save, so two admin requests
 * cannot interleave on the shared groups. Every method answers with the Struts outcome "success"
 * or "error", and messages for the page go through addActionError. validate adds an error when the
 * current user may not edit the taxonomy.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.SearchSettings;
import com.bravelix.targetedsearch.model.TargetedSearch;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfigureSearchFiltersAction extends AbstractTargetedSearchAdminAction {

	/**
	 * Compared case-insensitively with disableRichLinks. A checked HTML checkbox with no value
	 * attribute posts "on", and an unchecked one posts nothing.
	 */
	protected static final String CHECKED = "on";

	/**
	 * One SearchSettings instance shared by every instance of this action and exposed through
	 * getSearchSettings. The setting methods below call SearchSettings statics instead of this
	 * object.
	 */
	protected static final SearchSettings SEARCH_SETTINGS = new SearchSettings();

	/**
	 * Key of a filter or filter group. deleteMultipleSettings reads it as a comma-separated list
	 * of keys, and the getter trims it.
	 */
	protected String itemKey;

	protected String displayString;

	protected String label;

	protected String parentLabel;

	/**
	 * Holds a group key as a string, not a FilterGroup. Methods resolve it with
	 * FilterGroup.getFilterGroupByKey.
	 */
	protected String filterGroup;

	/**
	 * Raw request value; isPromotedBoolean turns it into a boolean.
	 */
	protected String promoted;

	/**
	 * Built on first call to getFilterGroups and reused for the rest of this action instance.
	 */
	protected List<FilterGroup> filterGroups;

	protected String queryLogging;

	protected String disableRichLinks;

	protected String replaceDefaultSearch;

	/**
	 * Bound from a multi-valued request parameter; the getter replaces null with an empty list.
	 */
	protected List<String> visibleTo;

	protected String spaceCategory;

	protected String excludeSpaceCategory;

	protected SearchManager searchManager;

	@PermittedMethods(HttpMethod.POST)
	public String addFilter() {
		FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getFilterGroup());
		// The filter gets the trimmed display string, the label as posted, and the promoted flag.
		// validate returns a list of messages, and an empty list means the filter is valid.
		Filter filter = new Filter(filterGroup, getDisplayString(), getLabel(), isPromotedBoolean());
		List<String> errors = filter.validate();
		if (errors.isEmpty()) {
			// No separate FilterGroup.saveFilterGroups call follows here, unlike the other
			// changing methods.
			filterGroup.addFilterAndSave(filter);
			return "success";
		} else {
			for (String errorMssg : errors) {
				addActionError(errorMssg);
			}
			return "error";
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String addFilterGroup() {

		FilterGroup filterGroup = new FilterGroup(getDisplayString());
		// A blank or whitespace-only label becomes null, so the group has no label prefix.
		filterGroup.setLabelPrefix(BravelixString.trimToNull(getLabel()));
		// The parent is found by label. If no filter has that label, hasParentFilter is false and
		// the group would be treated as top-level.
		filterGroup.setParentFilter(Filter.getFilterByLabel(getParentLabel()));
		// The promoted flag is set only on top-level groups; a group with a parent filter never
		// gets it.
		if (!filterGroup.hasParentFilter()) {
			filterGroup.setPromoted(isPromotedBoolean());
		}
		List<String> errors = filterGroup.validate();

		// Is parent filter not found?
		if (BravelixString.isSet(getParentLabel()) && !filterGroup.hasParentFilter()) {
			// Without this error, a mistyped parent label would quietly save the group as a new
			// top-level group.
			errors.add("Invalid parent filter specified: " + getParentLabel());
		}

		// If no errors, save new filterGroup
		if (errors.isEmpty()) {
			synchronized (FilterGroup.class) {
				// A group with a parent is added to that filter as a subcategory and the whole
				// tree is saved. A top-level group is appended to a copy of the current list, and
				// that list goes to the saving overload.
				if (filterGroup.hasParentFilter()) {
					filterGroup.getParentFilter().addSubcategory(filterGroup);
					FilterGroup.saveFilterGroups();
				} else {
					List<FilterGroup> filterGroups = new ArrayList<FilterGroup>(FilterGroup.getFilterGroups());
					filterGroups.add(filterGroup);
					FilterGroup.saveFilterGroups(filterGroups);
				}
			}
			return "success";
		} else {
			for (String errorMssg : errors) {
				addActionError(errorMssg);
			}
			return "error";
		}

	}

	@PermittedMethods(HttpMethod.POST)
	public String addSpaceCategories() {

		// Validation
		if (!BravelixString.isSet(getFilterGroup())) {
			// The text for the key has "FilterGroup is null" filled into its first placeholder.
			String errorMssg = MessageFormat.format(Confluence.getText("com.bravelix.targetedsearch.settings.unknown.server.error"), "FilterGroup is null");
			addActionError(errorMssg);
			return "error";
		}

		// Gets request parameters
		List<String> spaceCategories = BravelixString.split(getSpaceCategory().trim());
		List<String> excludeSpaceCategories = BravelixString.split(getExcludeSpaceCategory().trim());

		synchronized (FilterGroup.class) {
			// Looks for the filter group
			FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getFilterGroup());
			// The key was given but matches no group.
			if (filterGroup == null) {
				addActionError("Filter group not found.");
				return "error";
			}

			// Add each space category to it's visibleTo property(list)
			for (String spaceLabel : spaceCategories) {
				// Each requested category goes into the group's visibleTo list, and each excluded
				// category into its excludeFrom list. A single save covers both.
				filterGroup.addVisibleTo(spaceLabel);
			}

			// Add each space category to it's excludeFrom property(list)
			for (String spaceLabel : excludeSpaceCategories) {
				filterGroup.addExcludeFrom(spaceLabel);
			}

			// saves the filter group
			FilterGroup.saveFilterGroups();

		}
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String deleteMultipleSettings() {
		// A missing key is only logged. The caller gets "error" with no action error attached.
		if (getItemKey() == null) {
			BravelixLog.log("On DeleteMultipleSettings, no items specified");
			return "error";
		}
		// Only the whole string is trimmed. For example, "a,b" gives keys "a" and "b", but "a, b"
		// gives "a" and " b" with the space kept.
		List<String> itemList = Arrays.asList(getItemKey().split(","));
		synchronized (FilterGroup.class) {
			for (String item : itemList) {
				// Group keys are checked first, so a key that matches both a group and a filter
				// deletes only the group. A key that matches neither is skipped without a message.
				FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(item);
				Filter filter = Filter.getFilterByKey(item);
				if (filterGroup != null) {
					filterGroup.delete();
				} else if (filter != null) {
					filter.delete();
				}
			}
			// One save after all deletions; it runs even when no key matched.
			FilterGroup.saveFilterGroups();
			return "success";
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String deleteSetting() {
		synchronized (FilterGroup.class) {
			// Lookup order is group by key, then filter by key, then filter by label. The first
			// match is deleted and saved.
			FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getItemKey());
			if (filterGroup != null) {
				filterGroup.delete();
				FilterGroup.saveFilterGroups();
				return "success";
			} else {
				Filter filter = Filter.getFilterByKey(getItemKey());
				if (filter == null) {
					filter = Filter.getFilterByLabel(getLabel());
				}
				if (filter != null) {
					filter.delete();
					FilterGroup.saveFilterGroups();
					return "success";
				}
			}
		}
		// Reached only when none of the three lookups matched; the lock is already released here.
		addActionError("Selected setting not found.");
		BravelixLog.log("On deleteSetting, selected setting not found by key (" + getItemKey() + ") or, if filter, by label (" + getLabel() + ")");
		return "error";
	}

	@PermittedMethods(HttpMethod.POST)
	public String disableDuplicateFilterNames() {
		// Changes the global SearchSettings flag directly, without the FilterGroup lock.
		SearchSettings.setAllowDuplicateFilterNames(false);
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String editRichLinksSettings() {
		// An unchecked box posts nothing, so the field is null, equalsIgnoreCase returns false,
		// and rich links are enabled.
		SearchSettings.setRichLinksDisabled(CHECKED.equalsIgnoreCase(getDisableRichLinks()));
		return "success";
	}

	@PermittedMethods(HttpMethod.POST)
	public String enableDuplicateFilterNames() {
		SearchSettings.setAllowDuplicateFilterNames(true);
		return "success";
	}

	public boolean getAllowDuplicateFilterNames() {
		return SearchSettings.allowDuplicateFilterNames();
	}

	public String getDisableRichLinks() {
		return disableRichLinks;
	}

	public String getDisplayString() {
		// Trims surrounding whitespace and keeps null as null.
		return displayString == null ? null : displayString.trim();
	}

	public String getExcludeSpaceCategory() {
		return excludeSpaceCategory;
	}

	public String getFilterGroup() {
		return filterGroup;
	}

	public List<FilterGroup> getFilterGroups() {
		// The list is built once per action instance: a copy of the cached groups, sorted by
		// FilterGroup's natural order.
		if (filterGroups == null) {
			List<FilterGroup> allFilterGroups = new ArrayList<FilterGroup>(FilterGroup.getFilterGroups());
			Collections.sort(allFilterGroups);
			filterGroups = allFilterGroups;
		}
		return filterGroups;
	}

	public String getItemKey() {
		// Trimmed, so keys posted with stray spaces still match in the single-key lookups.
		return itemKey == null ? null : itemKey.trim();
	}

	public String getLabel() {
		return label;
	}

	public String getParentLabel() {
		return parentLabel;
	}

	public String getPromoted() {
		return promoted;
	}

	public String getQueryLogging() {
		return queryLogging;
	}

	public String getReplaceDefaultSearch() {
		return replaceDefaultSearch;
	}

	public SearchSettings getSearchSettings() {
		return SEARCH_SETTINGS;
	}

	public String getSpaceCategory() {
		return spaceCategory;
	}

	public List<String> getVisibleTo() {
		// Creates an empty list on demand, so callers never get null.
		if (visibleTo == null) {
			visibleTo = new ArrayList<String>();
		}
		return visibleTo;
	}

	public boolean isPromotedBoolean() {
		// How the string value is parsed is left to BravelixBoolean.booleanValue.
		return BravelixBoolean.booleanValue(promoted);
	}

	@Override
	public boolean isRichLinksDisabled() {
		// Read from the SearchSettings static, not from SEARCH_SETTINGS or a request field.
		return SearchSettings.isRichLinksDisabled();
	}

	@PermittedMethods(HttpMethod.POST)
	public String removeExcludeFromSpaceCategory() {

		// Check filter group passed
		if (!BravelixString.isSet(getFilterGroup())) {
			BravelixLog.logError("No Targeted Search FilterGroup specified on request to remove visibility selection.");
			addActionError("Filter group not specified.");
			return "error";
		}

		// Check space passed
		if (!BravelixString.isSet(getExcludeSpaceCategory())) {
			BravelixLog.logError("No Space category specified on request to remove Filter Group visibility selection.");
			addActionError("Space category not specified.");
			return "error";
		}

		// Lookup, removal and save all happen under the lock, so no other admin request can save
		// between them.
		synchronized (FilterGroup.class) {

			// Get filter group from list
			FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getFilterGroup());
			if (filterGroup == null) {
				BravelixLog.logError("Targeted Search FilterGroup not found on request to remove Filter Group visibility selection.");
				addActionError("Filter group not found.");
				return "error";
			}

			// Remove selection
			filterGroup.removeExcludeFromSetting(getExcludeSpaceCategory());

			// Save filter groups
			FilterGroup.saveFilterGroups();

			return "success";
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String removeSpaceCategory() {

		// Check that a filter group was passed
		if (!BravelixString.isSet(getFilterGroup())) {
			BravelixLog.logError("No Targeted Search FilterGroup specified on request to remove visibility selection.");
			addActionError("Filter group not specified.");
			return "error";
		}

		// Check that a space category was passed
		if (!BravelixString.isSet(getSpaceCategory())) {
			BravelixLog.logError("No Space category specified on request to remove Filter Group visibility selection.");
			addActionError("Space category not specified.");
			return "error";
		}

		// Same steps as removeExcludeFromSpaceCategory, but the category is removed from the
		// visibleTo list.
		synchronized (FilterGroup.class) {

			// Get filter group from list
			FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getFilterGroup());
			if (filterGroup == null) {
				BravelixLog.logError("Targeted Search FilterGroup not found on request to remove Filter Group visibility selection.");
				addActionError("Filter group not found.");
				return "error";
			}

			// Remove selection
			filterGroup.removeVisibleToSetting(getSpaceCategory());

			// Save filter groups
			FilterGroup.saveFilterGroups();

			return "success";
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveFilter() {
		List<String> errors = new ArrayList<String>();
		synchronized (FilterGroup.class) {
			// The filter is found by its trimmed key. The "not found" message names the display
			// string, not the key.
			Filter filter = Filter.getFilterByKey(getItemKey());
			if (filter == null) {
				errors.add("Filter " + getDisplayString() + " not found.");
			} else {
				filter.setDisplayName(getDisplayString());
				filter.setLabelSuffix(getLabel());
				filter.setPromoted(isPromotedBoolean());
				// The filter is changed in place before validation, and this replaces the error
				// list with validate's list.
				errors = filter.validate();
			}
			if (errors.isEmpty()) {
				FilterGroup.saveFilterGroups();
				return "success";
			} else {
				// On failure the FilterGroup caches are reset instead of saved, after the
				// looked-up filter was already changed.
				FilterGroup.resetCaches();
			}
		}
		for (String errorMssg : errors) {
			addActionError(errorMssg);
		}
		return "error";
	}

	@PermittedMethods(HttpMethod.POST)
	public String saveFilterGroup() {
		List<String> errors = new ArrayList<String>();
		synchronized (FilterGroup.class) {
			FilterGroup filterGroup = FilterGroup.getFilterGroupByKey(getItemKey());
			if (filterGroup == null) {
				// Returning inside the synchronized block still releases the lock.
				addActionError("Filter group not found.");
				return "error";
			}
			// The display name goes through trimToString, but the label prefix goes through
			// trimToNull, so a blank label clears the prefix.
			filterGroup.setDisplayName(BravelixString.trimToString(getDisplayString()));
			filterGroup.setLabelPrefix(BravelixString.trimToNull(getLabel()));
			if (!filterGroup.hasParentFilter()) {
				filterGroup.setPromoted(isPromotedBoolean());
			}
			// As in saveFilter, a failed validation resets the caches instead of saving the
			// in-place changes.
			errors.addAll(filterGroup.validate());
			if (errors.isEmpty()) {
				FilterGroup.saveFilterGroups();
				return "success";
			} else {
				FilterGroup.resetCaches();
			}
		}
		for (String errorMssg : errors) {
			addActionError(errorMssg);
		}
		return "error";
	}

	@StrutsParameter
	public void setDisableRichLinks(String disableRichLinks) {
		this.disableRichLinks = disableRichLinks;
	}

	@StrutsParameter
	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	@StrutsParameter
	public void setExcludeSpaceCategory(String excludeSpaceCategory) {
		this.excludeSpaceCategory = excludeSpaceCategory;
	}

	@StrutsParameter
	public void setFilterGroup(String filterGroup) {
		this.filterGroup = filterGroup;
	}

	@StrutsParameter
	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	@StrutsParameter
	public void setLabel(String label) {
		this.label = label;
	}

	@StrutsParameter
	public void setParentLabel(String parentLabel) {
		this.parentLabel = parentLabel;
	}

	@StrutsParameter
	public void setPromoted(String promoted) {
		this.promoted = promoted;
	}

	@StrutsParameter
	public void setQueryLogging(String queryLogging) {
		this.queryLogging = queryLogging;
	}

	@StrutsParameter
	public void setReplaceDefaultSearch(String replaceDefaultSearch) {
		this.replaceDefaultSearch = replaceDefaultSearch;
	}

	@StrutsParameter
	public void setSpaceCategory(String spaceCategory) {
		this.spaceCategory = spaceCategory;
	}

	@StrutsParameter
	public void setVisibleTo(List<String> visibleTo) {
		this.visibleTo = visibleTo;
	}

	@Override
	public void validate() {
		if (!TargetedSearch.canEditTaxonomy()) {
			addActionError(Confluence.getText("config.insufficient.permissions"));
		}
	}

}
