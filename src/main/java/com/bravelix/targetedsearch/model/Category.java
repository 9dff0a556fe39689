/*
 * Holds the targeted-search category model along with a process-wide static cache of it. The first
 * call to getTargetedSearchCategories parses the JSON from SearchSettings into Category objects
 * and fills the list, a map by key, a map by lower-cased name and a map from space label to
 * visible categories, then asks Facet to build its dictionaries. Callers change the cached objects
 * directly. saveTargetedSearchCategories serializes a list, persists it and then resets and
 * reloads every cache, so any Category reference held from before a save is stale afterwards. New
 * categories have no key until they are serialized, when SafeId supplies one.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Categories sort by display name, using a case-sensitive comparison.
 */
public class Category implements Comparable {
	private String key;
	private String displayName;
	private List<Facet> facets;
	private List<String> visibleTo;

	/**
	 * Null means not loaded; getTargetedSearchCategories loads it the next time it is called.
	 */
	private static List<Category> targetedSearchCategories;
	/**
	 * Keys are space label names plus UNRESTRICTED_KEY, which collects the categories visible to
	 * every space.
	 */
	protected static Map<String, List<Category>> spaceCategoryToFacetCategories;
	protected static Map<String, Category> categoriesByKey;
	/**
	 * Keys are lower-cased display names, which makes name lookups case-insensitive.
	 */
	protected static Map<String, Category> categoriesByName;

	// map key for categories with unrestricted visibility, and JSON data keys
	protected static final String UNRESTRICTED_KEY = "com.bravelix.targetedsearch.unrestricted.visibility";
	protected static final String SAFE_ID_KEY = "safeId";
	protected static final String DISPLAY_KEY = "displayString";
	protected static final String VISIBLE_TO_KEY = "visibleTo";
	protected static final String FACETS_KEY = "facets";

	/**
	 * Reads the key, display name and visibility list, then builds the facets with this category
	 * as their owner.
	 */
	public Category(JSONObject settings) {
		this((String) settings.get(SAFE_ID_KEY), (String) settings
				.get(DISPLAY_KEY), (List) settings.get(VISIBLE_TO_KEY));

		facets = Facet.getFacets(this, (JSONArray) settings.get(FACETS_KEY));
	}

	/**
	 * Convenience constructor for new category.
	 * 
	 */
	public Category(String displayName) {
		this(displayName, null);
	}

	public Category(String displayName, List<String> visibleTo) {
		this(null, displayName, visibleTo);
	}

	public Category(String key, String displayName, List<String> visibleTo) {
		this.key = key;
		this.displayName = displayName;
		// A null visibility list becomes an empty one, and an empty list means the category is
		// unrestricted.
		this.visibleTo = visibleTo == null ? new ArrayList<String>() : visibleTo;
	}

	/**
	 * Adds the category to the list and the by-name map only. The by-key and visibility maps pick
	 * it up only when the caches are next rebuilt.
	 */
	public static void addImportedCategory(Category rehydratedCategory) {
		getTargetedSearchCategories().add(rehydratedCategory);
		getCategoriesByName().put(
				rehydratedCategory.getDisplayName().toLowerCase(),
				rehydratedCategory);
	}

	public static Category getCategoryByKey(String key) {
		return getCategoriesByKey().get(key);
	}

	public static Category getCategoryByName(String displayName) {
		// The argument is lower-cased the same way the keys are, so "Docs" and "DOCS" find the
		// same category.
		return getCategoriesByName().get(displayName.toLowerCase());
	}

	protected synchronized static Map<String, Category> getCategoriesByKey() {
		if (categoriesByKey == null) {
			categoriesByKey = new HashMap<String, Category>();
		}
		return categoriesByKey;
	}

	protected synchronized static Map<String, Category> getCategoriesByName() {
		if (categoriesByName == null) {
			categoriesByName = new HashMap<String, Category>();
		}
		return categoriesByName;
	}

	/**
	 * Every loaded category ends up under a space label or under UNRESTRICTED_KEY, so the map is
	 * empty only when there are no categories. In that case the shared cached list is returned as
	 * is. Example: if A is visible to "hr" and B is unrestricted, a space tagged "hr" gets [A, B]
	 * and an untagged space gets [B].
	 */
	public static List<Category> getFacetCategoriesForSpace(String spaceKey) {
		if (getSpaceCategoryToFacetCategories().keySet().isEmpty()) {
			// if no space categories to facet categories mapping established,
			// return all facet categories so searches are not short-circuited
			return getTargetedSearchCategories();
		}

		List<Category> visibleCategories = new ArrayList<Category>();
		SpaceLabelManager spaceLabelManager = (SpaceLabelManager) ContainerManager
				.getComponent("spaceLabelManager");

		// A category mapped to two of the space's team labels is added once for each label.
		List<Label> spaceLabels = spaceLabelManager.getTeamLabelsOnSpace(spaceKey);
		for (Label spaceLabel : spaceLabels) {
			List<Category> associatedFacetCategories = getSpaceCategoryToFacetCategories()
					.get(spaceLabel.getName());

			if (associatedFacetCategories == null) {
				continue;
			}

			visibleCategories.addAll(associatedFacetCategories);
		}

		List<Category> openCategories = getSpaceCategoryToFacetCategories()
				.get(UNRESTRICTED_KEY);
		if (openCategories != null) {
			visibleCategories.addAll(openCategories);
		}

		return visibleCategories;
	}

	public synchronized static Map<String, List<Category>> getSpaceCategoryToFacetCategories() {
		if (spaceCategoryToFacetCategories == null) {
			// Loading the categories builds this map as a side effect.
			getTargetedSearchCategories();
		}

		return spaceCategoryToFacetCategories;
	}

	public synchronized static List<Category> getTargetedSearchCategories() {
		if (targetedSearchCategories == null) {
			targetedSearchCategories = new ArrayList<Category>();
			JSONArray data = SearchSettings.getTargetedSearchData();

			// Each element is expected to be a JSON object holding one category.
			for (Object categoryData : data.toArray()) {
				Category category = new Category((JSONObject) categoryData);
				targetedSearchCategories.add(category);
				getCategoriesByKey().put(category.getKey(), category);
				getCategoriesByName().put(
						category.getDisplayName().toLowerCase(), category);
			}

			// This must run after the list is filled, because the mapping re-enters
			// getTargetedSearchCategories, which now returns the non-null field. Facet
			// dictionaries are built last, once all the categories exist.
			initializeCategoryVisibilityMapping();
			Facet.initializeFacetsDictionaries();
		}

		return targetedSearchCategories;
	}

	/**
	 * Example: a category visible to ["hr", "finance"] is listed under both keys; one with an
	 * empty list is listed under UNRESTRICTED_KEY.
	 */
	private static void initializeCategoryVisibilityMapping() {
		spaceCategoryToFacetCategories = new HashMap<String, List<Category>>();

		for (Category facetCategory : getTargetedSearchCategories()) {
			if (facetCategory.getVisibleTo().isEmpty()) {
				// if this category's visibility has not been restricted, add it
				// to the
				// list of all categories with unrestricted visibility
				List<Category> unrestrictedCategories = spaceCategoryToFacetCategories
						.get(UNRESTRICTED_KEY);

				if (unrestrictedCategories == null) {
					unrestrictedCategories = new ArrayList<Category>();
					spaceCategoryToFacetCategories.put(UNRESTRICTED_KEY,
							unrestrictedCategories);
				}

				unrestrictedCategories.add(facetCategory);
			} else {
				// map allowed space label to facet category
				for (String spaceLabel : facetCategory.getVisibleTo()) {
					List<Category> mappedFacetCategories = spaceCategoryToFacetCategories
							.get(spaceLabel);

					if (mappedFacetCategories == null) {
						mappedFacetCategories = new ArrayList<Category>();
						spaceCategoryToFacetCategories.put(spaceLabel,
								mappedFacetCategories);
					}

					mappedFacetCategories.add(facetCategory);
				}
			}
		}
	}

	/**
	 * Persists the cached list, which is how in-place edits to cached objects get saved.
	 */
	public static void saveTargetedSearchCategories() {
		saveTargetedSearchCategories(getTargetedSearchCategories());
	}

	public synchronized static void
			saveTargetedSearchCategories(List<Category> categories) {

		JSONArray settingsData = new JSONArray();

		for (Category category : categories) {
			settingsData.add(category.toJSONObject());
		}

		SearchSettings.saveSettings(settingsData);

		// The reload reads back the persisted data, so new categories return with their generated
		// keys and deleted ones are gone.
		resetCaches();
	}

	/**
	 * Resets cached objects set when data is retrieved, then rebuilds the
	 * caches by executing the retrieval action
	 */
	public static void resetCaches() {
		resetCaches(true);
	}

	/**
	 * Resets cached objects set when data is retrieved; rebuilds the caches by
	 * executing the retrieval action if rebuildImmediately is true
	 */
	public synchronized static void resetCaches(boolean rebuildImmediately) {
		// true clears everything and reloads from storage straight away. false installs empty
		// collections without reading storage, and because loading happens only when the list is
		// null, the cache stays empty until another reset with true.
		if (rebuildImmediately) {
			Category.targetedSearchCategories = null;
			spaceCategoryToFacetCategories = null;
			categoriesByKey = null;
			categoriesByName = null;
			Facet.resetCaches();

			getTargetedSearchCategories();
		} else {
			Category.targetedSearchCategories = new ArrayList<Category>();
			spaceCategoryToFacetCategories = new HashMap<String, List<Category>>();
			categoriesByKey = new HashMap<String, Category>();
			categoriesByName = new HashMap<String, Category>();
			Facet.resetCaches();
		}

	}

	public void addFacet(Facet facet) {
		getFacets().add(facet);
	}

	public void addVisibleTo(String spaceLabel) {
		// Null labels and duplicate labels are both ignored.
		if (spaceLabel != null && !getVisibleTo().contains(spaceLabel)) {
			getVisibleTo().add(spaceLabel);
		}
	}

	@Override
	public int compareTo(Object anotherCategory) throws ClassCastException {
		if (!(anotherCategory instanceof Category))
			throw new ClassCastException(
					"Expected a Category instance in attempt to compare.");

		String anotherCategoryName = ((Category) anotherCategory)
				.getDisplayName();

		// String.compareTo compares character codes, so "Zebra" sorts before "apple".
		return getDisplayName().compareTo(anotherCategoryName);
	}

	public void delete() {
		// Removes the category from the cached list only; a save is needed to persist the
		// deletion.
		getTargetedSearchCategories().remove(this);
	}

	protected void deleteFacet(Facet facet) {
		getFacets().remove(facet);
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<Facet> getFacets() {
		if (facets == null) {
			facets = new ArrayList<Facet>();
		}

		return facets;
	}

	public String getKey() {
		return key;
	}

	public List<String> getVisibleTo() {
		return visibleTo;
	}

	public boolean isNew() {
		return !BravelixString.isSet(getKey());
	}

	public synchronized void removeVisibleToSetting(String spaceLabel) {
		getVisibleTo().remove(spaceLabel);
	}

	@SuppressWarnings("unchecked")
	private JSONObject toJSONObject() {
		JSONObject json = new JSONObject();

		// A new key is generated each time a category without one is serialized.
		json.put(SAFE_ID_KEY, isNew() ? SafeId.safeId() : getKey());
		json.put(DISPLAY_KEY, getDisplayName());
		json.put(VISIBLE_TO_KEY, getVisibleTo());
		json.put(FACETS_KEY, Facet.toJSONArray(getFacets()));

		return json;
	}

	public void setDisplayName(String displayName) {
		// Surrounding whitespace is removed, so the duplicate check and the name map see the
		// trimmed name.
		this.displayName = BravelixString.trimToString(displayName);
	}

	public List<String> validate() {
		List<String> errors = new ArrayList<String>();

		if (!BravelixString.isSet(getDisplayName())) {
			errors.add(Confluence.getText("facets.settings.category.null"));
		}

		// only want to create an error if a *different* category already has
		// the display name of this category
		Category existing = BravelixString.isSet(getDisplayName()) ? getCategoryByName(getDisplayName()) : null;
		// The key comparison ignores case. For a new category getKey() is null, so
		// equalsIgnoreCase(null) is false and any existing category with the same name is reported
		// as a duplicate.
		if (existing != null && !existing.getKey().equalsIgnoreCase(getKey())) {
			String errorMssg = MessageFormat.format(
					Confluence.getText("facets.settings.category.duplicate"),
					existing.getDisplayName());
			errors.add(errorMssg);
		}

		return errors;
	}
}
