/*
 * Handles the admin screens that edit targeted-search categories, their facets, which space labels
 * each category is visible to, and two plugin-wide switches. Request fields reach the action
 * through its setters, and each public method acts on them. Each mutating method validates its
 * input and then, while holding the lock on Category.class, changes the shared in-memory Category
 * model and calls Category.saveTargetedSearchCategories, which persists the data and rebuilds
 * every cache. Failures are reported through addActionError and return "error". The save methods
 * edit cached objects in place, so when validation fails they call Category.resetCaches to throw
 * the edit away.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.logging.TargetedSearchLog;
import com.bravelix.targetedsearch.model.Category;
import com.bravelix.targetedsearch.model.Facet;
import com.bravelix.targetedsearch.model.SearchSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigureSearchFacetsAction extends
		AbstractTargetedSearchAdminAction {
	protected String itemKey;
	protected String displayString;
	protected String label;
	protected String category;
	protected List<Category> categories;
	protected String queryLogging;
	protected String replaceDefaultSearch;
	protected List<String> visibleTo;
	protected List<String> visibleToOptions;
	protected String spaceCategory;
	protected SearchManager searchManager;

	/**
	 * A ticked checkbox posts "on". An unticked one posts nothing, so its field stays null and
	 * compares as false.
	 */
	protected static final String CHECKED = "on";
	/**
	 * Handed to the view only; the setting methods used in this class are static on
	 * SearchSettings.
	 */
	protected static final SearchSettings SEARCH_SETTINGS = new SearchSettings();

	/**
	 * Builds the facet from the submitted category key, display string and label. Validation
	 * errors return before the lock is taken, so nothing is changed or saved on bad input.
	 */
	public String addFacet() {
		Category category = Category.getCategoryByKey(getCategory());
		Facet facet = new Facet(category, getDisplayString(), getLabel());
		List<String> errors = facet.validate();

		if (!errors.isEmpty()) {
			// push any validation errors back to the UI
			for (String errorMssg : errors) {
				addActionError(errorMssg);
			}

			return "error";
		}

		// The add and the save run under one lock so that another admin request cannot reset or
		// rebuild the caches between them.
		synchronized (Category.class) {

			category.addFacet(facet);
			Category.saveTargetedSearchCategories();
		}

		return "success";
	}

	/**
	 * Restricts a category to the space labels typed into spaceCategory. Blank entries are
	 * skipped, and addVisibleTo ignores labels the category already has.
	 */
	public String addSpaceCategories() {
		if (!BravelixString.isSet(getCategory())) {
			String errorMssg = MessageFormat.format(Confluence
					.getText("facets.settings.unknown.server.error"),
					"Category is null");
			addActionError(errorMssg);
			return "error";
		}

		List<String> userInput = BravelixString.split(getSpaceCategory());
		// Rejects both an unset field and one that splits into no entries.
		if (!BravelixString.isSet(getSpaceCategory()) || userInput.isEmpty()) {
			String errorMssg = MessageFormat.format(Confluence
					.getText("facets.settings.space.category.null"),
					"Space Category is null");
			addActionError(errorMssg);

			return "error";
		}

		synchronized (Category.class) {

			// The lookup happens inside the lock, because a concurrent save replaces every cached
			// Category object.
			Category category = Category.getCategoryByKey(getCategory());
			if (category == null) {
				addActionError("Category not found.");
				return "error";
			}
			for (String spaceLabel : userInput) {
				if (BravelixString.isSet(spaceLabel)) {
					category.addVisibleTo(spaceLabel);
				}
			}

			Category.saveTargetedSearchCategories();
		}

		return "success";
	}

	/**
	 * itemKey is tried first as a category key and then as a facet key, with the facet label as a
	 * last fallback. If a key matches both a category and a facet, only the category is deleted.
	 */
	public String deleteSetting() {
		synchronized (Category.class) {
			Category category = Category.getCategoryByKey(getItemKey());

			Facet facet = Facet.getFacetByKey(getItemKey());

			if (facet == null) {
				// lookup by label if necessary
				facet = Facet.getFacetByLabel(getLabel());
			}

			if (category != null) {

				category.delete();
				Category.saveTargetedSearchCategories();

				return "success";
			} else if (facet != null) {

				facet.delete();
				Category.saveTargetedSearchCategories();

				return "success";
			}
		}

		// Reached only when neither a category nor a facet was found.
		addActionError("Selected setting not found.");
		TargetedSearchLog.info("On deleteSetting, selected setting not found by key ("
				+ getItemKey()
				+ ") or, if facet, by label ("
				+ getLabel()
				+ ")");

		return "error";
	}

	public String editPluginSettings() {
		SearchSettings
				.setQueryLogging(CHECKED.equalsIgnoreCase(getQueryLogging()));
		SearchSettings
				.setReplaceDefaultSearch(CHECKED
						.equalsIgnoreCase(getReplaceDefaultSearch()));
		return "success";
	}

	public String execute() {
		return "success";
	}

	/**
	 * The list is loaded once per action instance. Collections.sort sorts in place the list
	 * returned by Category.getTargetedSearchCategories, which is the cached list itself, so the
	 * cache takes the display-name order too.
	 */
	public List<Category> getCategories() {
		if (categories == null) {
			List<Category> allCategories = Category
					.getTargetedSearchCategories();
			Collections.sort(allCategories);
			categories = allCategories;
		}

		return categories;
	}

	public SearchSettings getSearchSettings() {
		return SEARCH_SETTINGS;
	}

	/**
	 * Returns 0 when no label with that name exists; otherwise returns the content count from the
	 * label manager.
	 */
	public int getPagesUsingLabelCount(String aLabel) {
		Label label = Confluence.findLabel(aLabel);
		return label == null ? 0 : Confluence.getLabelManager().getContentCount(
				label);
	}

	public boolean isReplaceDefaultSearchEnabled() {
		return SearchSettings.isReplaceDefaultSearchEnabled();
	}

	public boolean isQueryLoggingEnabled() {
		return SearchSettings.isQueryLoggingEnabled();
	}

	/**
	 * Removes one space label from a category's visibility, then saves.
	 */
	public String removeSpaceCategory() {
		String mssg = null;
		if (!BravelixString.isSet(getCategory())) {
			mssg = "No Targeted Search Category specified on request to remove visibility selection.";
			addActionError(mssg);
			return "error";
		}

		if (!BravelixString.isSet(getSpaceCategory())) {
			mssg = "No Space category specified on request to remove category visibility selection.";
			addActionError(mssg);
			return "error";
		}

		synchronized (Category.class) {

			Category category = Category.getCategoryByKey(getCategory());

			if (category == null) {
				mssg = "Targeted Search Category not found on request to remove category visibility selection.";
				addActionError(mssg);

				return "error";
			}

			// If the label is not in the list, nothing changes, but the save and the cache rebuild
			// still run.
			category.removeVisibleToSetting(getSpaceCategory());

			Category.saveTargetedSearchCategories();

			return "success";
		}
	}

	/**
	 * The new category has no key yet. toJSONObject generates one during the save, and the rebuilt
	 * cache then holds the category with that key.
	 */
	public String addCategory() {
		Category category = new Category(getDisplayString());
		List<String> errors = category.validate();

		if (!errors.isEmpty()) {
			// push any validation errors back to the UI
			for (String errorMssg : errors) {
				addActionError(errorMssg);
			}

			return "error";
		}

		synchronized (Category.class) {
			// The category is added to a copy rather than to the cached list. The reload after the
			// save is what brings it into the cache.
			List<Category> categories = new ArrayList<Category>(
					Category.getTargetedSearchCategories());
			categories.add(category);
			Category.saveTargetedSearchCategories(categories);
		}

		return "success";
	}

	public String saveCategory() {
		String trimmedName = BravelixString.trimToString(getDisplayString());

		List<String> errors = new ArrayList<String>();

		synchronized (Category.class) {

			// need to look up the category by key since the user-specified
			// string may have changed (and may possibly be a duplicate)
			// and processing should stop before it's saved if validation errors
			// occurred
			Category category = Category.getCategoryByKey(getItemKey());
			if (category == null) {
				addActionError("Category not found.");
				return "error";
			}

			category.setDisplayName(trimmedName);

			// validate checks the new name against the by-name map, which still holds the names
			// from the last load. So keeping the same name finds this category itself and raises
			// no error.
			errors.addAll(category.validate());

			if (!errors.isEmpty()) {
				// discard the unsaved in-memory change
				Category.resetCaches();
			} else {
				Category.saveTargetedSearchCategories();

				return "success";
			}
		}

		for (String errorMssg : errors) {
			addActionError(errorMssg);
		}

		return "error";
	}

	public String saveFacet() {
		List<String> errors = new ArrayList<String>();

		synchronized (Category.class) {
			Facet facet = Facet.getFacetByKey(getItemKey());

			if (facet == null) {
				// A missing facet also leads to resetCaches below and an "error" result.
				errors.add("Facet " + getDisplayString() + " not found.");
			} else {
				facet.setDisplayName(getDisplayString());
				facet.setLabel(getLabel());

				// Replaces the "not found" list; this branch only runs when the facet exists.
				errors = facet.validate();
			}

			if (!errors.isEmpty()) {
				// discard the unsaved in-memory change
				Category.resetCaches();
			} else {
				Category.saveTargetedSearchCategories();

				return "success";
			}
		}

		for (String errorMssg : errors) {
			addActionError(errorMssg);
		}

		return "error";
	}

	public String getItemKey() {
		// Keys are trimmed, so surrounding whitespace from the form cannot cause a lookup to miss.
		return itemKey == null ? null : itemKey.trim();
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDisplayString() {
		return displayString == null ? null : displayString.trim();
	}

	public void setDisplayString(String displayName) {
		this.displayString = displayName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getQueryLogging() {
		return queryLogging;
	}

	public void setQueryLogging(String queryLogging) {
		this.queryLogging = queryLogging;
	}

	public List<String> getVisibleTo() {
		// Created lazily, so the view always gets a list and never null.
		if (visibleTo == null) {
			visibleTo = new ArrayList<String>();
		}

		return visibleTo;
	}

	public void setVisibleTo(List<String> visibleTo) {
		this.visibleTo = visibleTo;
	}

	public List<String> getVisibleToOptions() {
		if (visibleToOptions == null) {
			// Team labels are fetched once per action instance.
			visibleToOptions = Confluence.getLabelManager().getTeamLabels();
		}

		return visibleToOptions;
	}

	public String getSpaceCategory() {
		return spaceCategory;
	}

	public void setSpaceCategory(String spaceCategory) {
		this.spaceCategory = spaceCategory;
	}

	public String getReplaceDefaultSearch() {
		return replaceDefaultSearch;
	}

	public void setReplaceDefaultSearch(String replaceDefaultSearch) {
		this.replaceDefaultSearch = replaceDefaultSearch;
	}
}
