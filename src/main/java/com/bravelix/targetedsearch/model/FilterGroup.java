/*
 * Holds named groups of search filters and a process-wide cache of them, loaded from the
 * targeted-search settings on first use. getFilterGroups builds each top-level group from the
 * stored JSON array. It then indexes those groups and their nested subcategory groups by key and
 * by lower-cased name, maps space labels to the top-level groups shown or hidden there, and lets
 * Filter build its own dictionaries. getFilterGroupsForSpace answers from those label maps. Edits
 * change objects in memory only; saveFilterGroups writes all groups back to settings and rebuilds
 * every cache.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups are equal when their keys are equal, and they sort by the stored category order before
 * falling back to their names.
 */
public class FilterGroup implements Comparable {

	/**
	 * Pseudo-label under which groups with an empty visibleTo list are mapped;
	 * getFilterGroupsForSpace always starts from this entry, so such groups show in every space.
	 */
	protected static final String UNRESTRICTED_KEY =
		"com.bravelix.targetedsearch.unrestricted.visibility";
	protected static final String SAFE_ID_KEY = "safeId";
	protected static final String DISPLAY_KEY = "displayString";
	protected static final String VISIBLE_TO_KEY = "visibleTo";
	protected static final String EXCLUDE_FROM_KEY = "excludeFrom";
	protected static final String LABEL_PREFIX_KEY = "labelPrefix";
	protected static final String PROMOTED_KEY = "promoted";
	protected static final String FILTERS_KEY = "filters";
	protected static final String FILTERS_WITH_SUBCATEGORIES_KEY =
		"filtersWithSubcategories";

	/**
	 * Maps a space label to the top-level groups visible in spaces carrying it; it is null until
	 * the first load builds it.
	 */
	protected static Map<String, List<FilterGroup>>
		spaceCategoryToFilterGroups;
	/**
	 * Maps a space label to the top-level groups hidden from spaces carrying it;
	 * getFilterGroupsForSpace applies these after the visible groups, so exclusion wins.
	 */
	protected static Map<String, List<FilterGroup>>
		excludeFromSpaceCategoryFilterGroups;
	/**
	 * Unlike the label maps, the key and name indices also hold subcategory groups, which
	 * initializeFilterGroupDictionaries reaches by recursion.
	 */
	protected static Map<String, FilterGroup> filterGroupsByKey;
	protected static Map<String, FilterGroup> filterGroupsByName;
	/**
	 * Holds top-level groups only, in stored order; null means not loaded yet, while an empty list
	 * counts as loaded.
	 */
	private static List<FilterGroup> filterGroups;

	private String key;
	private String displayName;
	private String labelPrefix;
	private List<Filter> filters;
	private List<Filter> promotedFilters;
	private List<Filter> unpromotedFilters;
	private List<String> visibleTo;
	private List<String> excludeFrom;
	private Filter parentFilter;
	private boolean promoted;

	/**
	 * Builds a group from one stored settings object. safeId, displayString and visibleTo are read
	 * unconditionally, while excludeFrom, labelPrefix and promoted fall back to empty, null and
	 * false. promoted is stored as a string and parsed with BravelixBoolean.
	 */
	public FilterGroup(JSONObject settings) {
		this(
			settings.getString(SAFE_ID_KEY),
			settings.getString(DISPLAY_KEY),
			new BravelixList<String>(
				settings.getJSONArray(VISIBLE_TO_KEY).strings()),
			new BravelixList<String>(
				settings.has(EXCLUDE_FROM_KEY)
					? settings.getJSONArray(EXCLUDE_FROM_KEY).strings()
					: (Iterable<String>) Collections.EMPTY_LIST),
			settings.has(LABEL_PREFIX_KEY)
				? settings.getString(LABEL_PREFIX_KEY)
				: null,
			settings.has(PROMOTED_KEY)
				&& BravelixBoolean.booleanValue(
					settings.getString(PROMOTED_KEY)));

		// Filters are built after the fields are set because Filter.getFilters receives this group
		// as their owner.
		this.filters = Filter.getFilters(
			this,
			(JSONArray) settings.get(FILTERS_KEY));
	}

	/**
	 * A group made this way has no key, so isNew is true and serialization gives it a fresh global
	 * safe id.
	 */
	public FilterGroup(String displayName) {
		this(displayName, null, null, null, false);
	}

	public FilterGroup(
		String displayName,
		List<String> visibleTo,
		List<String> excludeFrom,
		String labelPrefix,
		boolean promoted) {

		this(null, displayName, visibleTo, excludeFrom, labelPrefix, promoted);
	}

	public FilterGroup(
		String key,
		String displayName,
		List<String> visibleTo,
		List<String> excludeFrom,
		String labelPrefix,
		boolean promoted) {

		this.key = key;
		this.displayName = displayName;
		// Null lists become empty mutable lists, so addVisibleTo, addExcludeFrom and the
		// visibility mapping need no null checks; a passed list is kept by reference, so later
		// edits also change the caller's list.
		this.visibleTo = (visibleTo == null)
			? new ArrayList<String>()
			: visibleTo;
		this.excludeFrom = (excludeFrom == null)
			? new ArrayList<String>()
			: excludeFrom;
		this.labelPrefix = labelPrefix;
		this.promoted = promoted;
	}

	/**
	 * Adds the group to the loaded list and the name index only; it goes into neither the key
	 * index nor the label maps, so getFilterGroupByKey and getFilterGroupsForSpace do not see it
	 * until the caches are rebuilt.
	 */
	public static void addImportedFilterGroup(
		FilterGroup rehydratedFilterGroup) {

		getFilterGroups().add(rehydratedFilterGroup);
		getFilterGroupsByName().put(
			rehydratedFilterGroup.getDisplayName().toLowerCase(),
			rehydratedFilterGroup);
	}

	public synchronized static Map<String, List<FilterGroup>>
		getExcludeFromSpaceCategoryFilterGroups() {

		// A null map means nothing is loaded, so the full load runs, which assigns this map as a
		// side effect.
		if (excludeFromSpaceCategoryFilterGroups == null) {
			getFilterGroups();
		}
		return excludeFromSpaceCategoryFilterGroups;
	}

	protected static List<FilterGroup> getExcludedFilterGroupsForSpaceLabel(
		String label) {

		List<FilterGroup> groups =
			getExcludeFromSpaceCategoryFilterGroups().get(label);
		// Unknown labels give an empty, immutable list rather than null.
		return (groups == null) ? Collections.EMPTY_LIST : groups;
	}

	public static FilterGroup getFilterGroupByKey(String key) {
		return getFilterGroupsByKey().get(key);
	}

	public static FilterGroup getFilterGroupByName(String displayName) {
		// Names are indexed lower-cased, so lookup ignores case; a null name throws
		// NullPointerException.
		return getFilterGroupsByName().get(displayName.toLowerCase());
	}

	public static BravelixList<FilterGroup> getFilterGroupsByName(
		List<String> filterGroupNames) {

		BravelixList<FilterGroup> filterGroups =
			new BravelixList<FilterGroup>();
		// Each entry is tried as a display name first and then as a key. Entries matching neither
		// are skipped, so the result can be shorter than the input, and repeated entries give
		// repeated groups.
		for (String filterGroupName : filterGroupNames) {
			FilterGroup filterGroup = getFilterGroupByName(filterGroupName);
			if (filterGroup == null) {
				filterGroup = getFilterGroupByKey(filterGroupName);
			}
			if (filterGroup != null) {
				filterGroups.add(filterGroup);
			}
		}
		return filterGroups;
	}

	/**
	 * The list is assigned before it is filled so the nested getFilterGroups calls below return it
	 * rather than loading again. Filter dictionaries are built last, once every group and its
	 * subcategory groups are indexed. The class lock is held throughout, so another thread waits
	 * for the whole load instead of reading the half-filled list.
	 */
	public synchronized static List<FilterGroup> getFilterGroups() {
		if (filterGroups == null) {
			filterGroups = new ArrayList<FilterGroup>();
			JSONArray data = SearchSettings.getTargetedSearchData();
			for (JSONObject groupData : data.objects()) {
				FilterGroup filterGroup = new FilterGroup(groupData);
				filterGroups.add(filterGroup);
			}

			initializeFilterGroupDictionaries(getFilterGroups());
			initializeFilterGroupVisibilityMapping();

			Filter.initializeFiltersDictionaries();
		}
		return filterGroups;
	}

	/**
	 * getFilterGroupByKey reaches this without triggering the load, so before getFilterGroups has
	 * run it finds nothing.
	 */
	protected synchronized static Map<String, FilterGroup> getFilterGroupsByKey() {
		if (filterGroupsByKey == null) {
			filterGroupsByKey = new HashMap<String, FilterGroup>();
		}
		return filterGroupsByKey;
	}

	protected synchronized static Map<String, FilterGroup> getFilterGroupsByName() {
		if (filterGroupsByName == null) {
			filterGroupsByName = new HashMap<String, FilterGroup>();
		}
		return filterGroupsByName;
	}

	public static List<FilterGroup> getFilterGroupsForSpace(Space space) {
		// A null space becomes a null key, which is passed on to Confluence.getLabelsForSpace
		// unchanged.
		return getFilterGroupsForSpace(
			(space == null) ? null : space.getKey());
	}

	protected static List<FilterGroup> getFilterGroupsForSpaceLabel(
		String label) {

		List<FilterGroup> groups =
			getSpaceCategoryToFilterGroups().get(label);
		return (groups == null) ? Collections.EMPTY_LIST : groups;
	}

	public static BravelixList<FilterGroup> getFilterGroupsForSpace(
		String spaceKey) {

		BravelixList<FilterGroup> availableFilterGroups =
			new BravelixList<FilterGroup>();

		// Inclusions come first: the unrestricted groups, then the groups for each of the space's
		// labels. Exclusions for every label are removed only after that, so a group excluded by
		// any label is dropped even if another label or the unrestricted entry added it. Example:
		// a group visible to label a and excluded by label b is not offered in a space labelled
		// both a and b.
		availableFilterGroups.addAll(getFilterGroupsForSpaceLabel(UNRESTRICTED_KEY));

		for (String spaceLabel : Confluence.getLabelsForSpace(spaceKey)) {
			availableFilterGroups.ensureContains(getFilterGroupsForSpaceLabel(spaceLabel));
		}

		for (String spaceLabel : Confluence.getLabelsForSpace(spaceKey)) {
			availableFilterGroups.removeAll(getExcludedFilterGroupsForSpaceLabel(spaceLabel));
		}

		return availableFilterGroups;
	}

	public synchronized static Map<String, List<FilterGroup>> getSpaceCategoryToFilterGroups() {
		if (spaceCategoryToFilterGroups == null) {
			getFilterGroups();
		}
		return spaceCategoryToFilterGroups;
	}

	/**
	 * Indexes each group by key and lower-cased name and splits its filters into promoted and
	 * unpromoted lists. It also recurses into every filter's subcategory groups, so nested groups
	 * get the same treatment.
	 */
	private static void initializeFilterGroupDictionaries(
		List<FilterGroup> filterGroups) {

		for (FilterGroup filterGroup : filterGroups) {
			getFilterGroupsByKey().put(filterGroup.getKey(), filterGroup);
			getFilterGroupsByName().put(
				filterGroup.getDisplayName().toLowerCase(),
				filterGroup);

			for (Filter filter : filterGroup.getFilters()) {
				if (filter.isPromoted()) {
					filterGroup.getPromotedFilters().add(filter);
				} else {
					filterGroup.getUnpromotedFilters().add(filter);
				}
				initializeFilterGroupDictionaries(filter.getSubcategories());
			}

			// When no filter is promoted, every filter moves to the promoted list. Example: with
			// filters a and b and neither promoted, promoted ends as [a, b] and unpromoted ends
			// empty; with only a promoted, they end as [a] and [b].
			if (filterGroup.getPromotedFilters().isEmpty()) {
				filterGroup.getPromotedFilters().addAll(
					filterGroup.getUnpromotedFilters());
				filterGroup.getUnpromotedFilters().clear();
			}
		}
	}

	/**
	 * Gets or creates the exclusion list for a label; it reads the field directly, so it works
	 * only after initializeFilterGroupVisibilityMapping has created the map.
	 */
	protected static List<FilterGroup> getExcludeFromFilterGroups(String spaceLabel) {
		List<FilterGroup> mappedFilterGroups =
			excludeFromSpaceCategoryFilterGroups.get(spaceLabel);

		if (mappedFilterGroups == null) {
			mappedFilterGroups = new ArrayList<FilterGroup>();
			excludeFromSpaceCategoryFilterGroups.put(
				spaceLabel,
				mappedFilterGroups);
		}

		return mappedFilterGroups;
	}

	/**
	 * Same get-or-create rule as getExcludeFromFilterGroups, for the visibility map.
	 */
	protected static List<FilterGroup> getVisibleToFilterGroups(String spaceLabel) {
		List<FilterGroup> mappedFilterGroups =
			spaceCategoryToFilterGroups.get(spaceLabel);

		if (mappedFilterGroups == null) {
			mappedFilterGroups = new ArrayList<FilterGroup>();
			spaceCategoryToFilterGroups.put(spaceLabel, mappedFilterGroups);
		}

		return mappedFilterGroups;
	}

	/**
	 * Rebuilds both label maps from scratch over the top-level groups. The getFilterGroups call
	 * below returns the list being loaded, because that list is already assigned. A group with no
	 * visibleTo labels is filed under UNRESTRICTED_KEY, and excludeFrom labels go into the
	 * separate map.
	 */
	protected static void initializeFilterGroupVisibilityMapping() {
		spaceCategoryToFilterGroups =
			new HashMap<String, List<FilterGroup>>();
		excludeFromSpaceCategoryFilterGroups =
			new HashMap<String, List<FilterGroup>>();
		List<String> unrestrictedLabels =
			new ArrayList<String>(1);
		unrestrictedLabels.add(UNRESTRICTED_KEY);
		// Creates the unrestricted entry up front, so the map holds it even when every group names
		// its own labels.
		getVisibleToFilterGroups(UNRESTRICTED_KEY);
		for (FilterGroup filterGroup : getFilterGroups()) {
			List<String> visibleToLabels =
				!filterGroup.getVisibleTo().isEmpty()
					? filterGroup.getVisibleTo()
					: unrestrictedLabels;

			for (String spaceLabel : visibleToLabels) {
				getVisibleToFilterGroups(spaceLabel).add(filterGroup);
			}

			for (String spaceLabel : filterGroup.getExcludeFrom()) {
				getExcludeFromFilterGroups(spaceLabel).add(filterGroup);
			}
		}
	}

	public static void resetCaches() {
		resetCaches(true);
	}

	/**
	 * With immediateRebuild, the caches are nulled and reloaded from settings at once. Otherwise
	 * they become empty, non-null containers, which getFilterGroups treats as loaded. It then
	 * returns the empty list, so groups added through addImportedFilterGroup form the whole set
	 * until the next full reset.
	 */
	public synchronized static void resetCaches(boolean immediateRebuild) {
		if (immediateRebuild) {
			filterGroups = null;
			spaceCategoryToFilterGroups = null;
			filterGroupsByKey = null;
			filterGroupsByName = null;
			Filter.resetCaches();
			getFilterGroups();
		} else {
			filterGroups = new ArrayList<FilterGroup>();
			spaceCategoryToFilterGroups =
				new HashMap<String, List<FilterGroup>>();
			filterGroupsByKey = new HashMap<String, FilterGroup>();
			filterGroupsByName = new HashMap<String, FilterGroup>();
			Filter.resetCaches();
		}
	}

	public static void saveFilterCategoryOrder(List<String> filterCategories) {
		// The order is stored as one comma-joined string. compareTo reads it back through
		// filterCategoryOrder on every comparison, so a new order takes effect without a cache
		// reset.
		BravelixDataStore.setString(
			"",
			"filterCategoryOrder",
			new BravelixList<String>(filterCategories).join(","));
	}

	public static void saveFilterGroups() {
		saveFilterGroups(getFilterGroups());
	}

	/**
	 * Serializes the given groups, replaces the stored settings, then reloads every cache. Groups
	 * without a key come back carrying the safe id assigned during serialization, and groups left
	 * out of the list are gone after the reload.
	 */
	public synchronized static void saveFilterGroups(List<FilterGroup> filterGroups) {
		JSONArray settingsData = new JSONArray();
		for (FilterGroup filterGroup : filterGroups) {
			settingsData.put(filterGroup.toJSONObject());
		}
		SearchSettings.saveSettings(settingsData);
		resetCaches();
	}

	public void addExcludeFrom(String spaceLabel) {
		// Null and already-present labels are ignored, which keeps the list free of duplicates;
		// the change stays in memory until saveFilterGroups.
		if (spaceLabel != null) {
			if (!getExcludeFrom().contains(spaceLabel)) {
				getExcludeFrom().add(spaceLabel);
			}
		}
	}

	public void addFilter(Filter filter) {
		getFilters().add(filter);
	}

	public synchronized void addFilterAndSave(Filter filter) {

		// The filter's label leaves the folksonomy, since Folksonomy.addLabel refuses labels that
		// a filter owns. Then every group is saved and the caches rebuilt.
		addFilter(filter);

		Folksonomy.delete(filter.getLabel());

		saveFilterGroups();
	}

	/**
	 * Follows the same null and duplicate rules as addExcludeFrom.
	 */
	public void addVisibleTo(String spaceLabel) {
		if (spaceLabel != null) {
			if (!getVisibleTo().contains(spaceLabel)) {
				getVisibleTo().add(spaceLabel);
			}
		}
	}

	/**
	 * Groups listed in the stored category order come first, in that order;
	 * the rest follow, sorted by display name ignoring case.
	 */
	@Override
	public int compareTo(Object anotherFilterGroup) throws ClassCastException {
		if (!(anotherFilterGroup instanceof FilterGroup)) {
			throw new ClassCastException(
				"Expected a FilterGroup instance in attempt to compare.");
		}
		String anotherFilterGroupName =
			((FilterGroup) anotherFilterGroup).getDisplayName();
		List<String> order = filterCategoryOrder();
		int index = order.indexOf(getDisplayName());
		int otherIndex = order.indexOf(anotherFilterGroupName);
		// Example with stored order [Region, Topic]: Topic against Region gives 1 - 0 = 1, so
		// Topic sorts after Region. An unlisted Author against Topic gives 1, placing it after any
		// listed group. Two unlisted groups fall back to comparing names.
		if (index == -1 && otherIndex > -1) {
			return 1;
		} else if (index > -1) {
			return (otherIndex > -1) ? (index - otherIndex) : (-1);
		} else {
			return getDisplayName().compareToIgnoreCase(
				anotherFilterGroupName);
		}
	}

	/**
	 * Detaches a subcategory group from its parent filter and removes the group from the top-level
	 * list; the indices and stored settings stay unchanged until saveFilterGroups.
	 */
	public void delete() {
		if (getParentFilter() != null) {
			getParentFilter().deleteSubcategory(this);
		}
		getFilterGroups().remove(this);
	}

	protected void deleteFilter(Filter filter) {
		getFilters().remove(filter);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FilterGroup filterGroup = (FilterGroup) obj;
		// Only keys count, so display names and filters play no part in equality.
		return this.key.equals(filterGroup.getKey());
	}

	public static List<String> filterCategoryOrder() {
		return BravelixString.split(
			BravelixDataStore.getString("", "filterCategoryOrder"),
			",");
	}

	protected JSONObject filterlessJSONObject() {
		JSONObject json = new JSONObject();
		// A group without a key gets a new global safe id here, which becomes its key once the
		// saved settings are reloaded.
		json.put(SAFE_ID_KEY, isNew() ? SafeId.globalSafeId() : getKey());
		json.put(DISPLAY_KEY, getDisplayName());
		json.put(VISIBLE_TO_KEY, getVisibleTo());
		json.put(EXCLUDE_FROM_KEY, getExcludeFrom());
		json.put(LABEL_PREFIX_KEY, getLabelPrefix());
		json.put(PROMOTED_KEY, isPromoted());
		return json;
	}

	public int getDepth() {
		int depth = 0;
		Filter ancestor = getParentFilter();
		// Depth is capped at 10 levels.
		while (depth < 10 && ancestor != null) {
			depth++;
			// Each step climbs from a parent filter to the group owning it, then to that group's
			// own parent filter. Example: a group under a filter of a top-level group has depth 1.
			ancestor = ancestor.getParent().getParentFilter();
		}
		return depth;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<String> getExcludeFrom() {
		return excludeFrom;
	}

	public List<Filter> getFilters() {
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		return filters;
	}

	/**
	 * Flattens the tree depth first: each filter, in sorted order, is followed by all filters of
	 * its subcategory groups, recursively.
	 */
	public BravelixList<Filter> getFiltersWithSubcategories() {
		BravelixList<Filter> filtersWithSubcategories = new BravelixList<Filter>();
		for (Filter filter : getSortedFilters()) {
			filtersWithSubcategories.add(filter);
			for (FilterGroup subCategory : filter.getSubcategories()){
				filtersWithSubcategories.addAll(subCategory.getFiltersWithSubcategories());
			}
		}

		return filtersWithSubcategories;
	}

	public String getKey() {
		return key;
	}

	public String getLabelPrefix() {
		return labelPrefix;
	}

	public Filter getParentFilter() {
		return parentFilter;
	}

	/**
	 * Collects keys from the nearest enclosing group outward, using the same upward walk as
	 * getDepth but with no cap.
	 */
	public BravelixList<String> getParentFilterGroupKeys() {
		BravelixList<String> keys = new BravelixList<String>();
		Filter parent = getParentFilter();
		while (parent != null) {
			keys.add(parent.getParent().getKey());
			parent = parent.getParent().getParentFilter();
		}
		return keys;
	}

	public List<Filter> getPromotedFilters() {
		if (promotedFilters == null) {
			promotedFilters = new ArrayList<Filter>();
		}
		return promotedFilters;
	}

	/**
	 * Sorts a copy, so the group's own filter list keeps its order.
	 */
	public List<Filter> getSortedFilters() {
		List<Filter> filters = new ArrayList<Filter>(getFilters());
		Collections.sort(filters);
		return filters;
	}

	public List<Filter> getUnpromotedFilters() {
		if (unpromotedFilters == null) {
			unpromotedFilters = new ArrayList<Filter>();
		}
		return unpromotedFilters;
	}

	public List<String> getVisibleTo() {
		return visibleTo;
	}

	public boolean hasLabelPrefix() {
		return BravelixString.isSet(getLabelPrefix());
	}

	public boolean hasParentFilter() {
		return getParentFilter() != null;
	}

	/**
	 * A group counts as new while its key is unset, as it is for groups made by the constructors
	 * that take no key.
	 */
	public boolean isNew() {
		return !BravelixString.isSet(getKey());
	}

	public boolean isPromoted() {
		return promoted;
	}

	public synchronized void removeExcludeFromSetting(String spaceLabel) {
		getExcludeFrom().remove(spaceLabel);
	}

	public synchronized void removeVisibleToSetting(String spaceLabel) {
		getVisibleTo().remove(spaceLabel);
	}

	public void setDisplayName(String displayName) {
		this.displayName = BravelixString.trimToString(displayName);
	}

	public void setLabelPrefix(String labelPrefix) {
		this.labelPrefix = labelPrefix;
	}

	public void setParentFilter(Filter parentFilter) {
		this.parentFilter = parentFilter;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	public JSONObject toJSONObject() {
		JSONObject json = filterlessJSONObject();
		List<Filter> filters = new BravelixList<Filter>(getFilters());
		Collections.sort(filters);
		// Stores the top-level filters, sorted, alongside the flattened list of every nested
		// filter from getFiltersWithSubcategories.
		json.put(FILTERS_KEY, Filter.toJSONArray(filters));
		json.put(
			FILTERS_WITH_SUBCATEGORIES_KEY,
			Filter.toJSONArray(getFiltersWithSubcategories()));
		return json;
	}

	public List<String> validate() {
		List<String> errors = new ArrayList<String>();

		if (!BravelixString.isSet(getDisplayName())) {
			errors.add(
				Confluence.getText(
					"com.bravelix.targetedsearch.settings.filtergroup.null"));
		}

		// A duplicate is another group with the same name, ignoring case, and a different key.
		// Example: a new group named region, which has no key, clashes with a stored Region,
		// because equalsIgnoreCase against a null key is false. Editing Region itself keeps its
		// key and passes.
		FilterGroup existing = BravelixString.isSet(getDisplayName()) ? getFilterGroupByName(getDisplayName()) : null;
		if (existing != null && !existing.getKey().equalsIgnoreCase(getKey())) {
			errors.add(MessageFormat.format(
				Confluence.getText(
					"com.bravelix.targetedsearch.settings.filtergroup.duplicate"),
				existing.getDisplayName()));
		}

		return errors;
	}

}
