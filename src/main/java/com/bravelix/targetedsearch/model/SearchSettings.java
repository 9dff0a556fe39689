/*
 * Provides static access to the plugin's global settings, kept as strings and booleans in the data
 * store. The filter-group configuration and the folksonomy are each stored as one serialized JSON
 * array and parsed again on every read. When a value is unset or cannot be parsed, an empty array
 * is returned, so readers never get null. Saving the configuration also resets the FilterGroup
 * caches and publishes a cluster event. sortFilterLabelsByFilterGroup uses the filter lookup to
 * group selected labels under their groups' display names.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.json.jsonorg.JSONArray;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.events.cluster.SearchCategoriesUpdatedClusterEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static accessors for the plugin's global settings. Every key is read and written with an empty
 * first argument to BravelixDataStore.
 */
public class SearchSettings {
	/**
	 * Bucket key that sortFilterLabelsByFilterGroup uses for labels that match no Filter.
	 */
	public static final String FOLKSONOMY_GROUP_NAME = "::FOLKSONOMY::";
	public static final int MAX_SEARCH_RESULTS = 200;
	public static final int MAX_QUICK_SEARCH_RESULTS = 15;

	public static boolean allowDuplicateFilterNames() {
		return BravelixDataStore.getBoolean("",
				"com.bravelix.targetedsearch.allow.duplicate.filter.names");
	}

	/**
	 * Retrieve the filter groups from the data store.
	 */
	protected static JSONArray getTargetedSearchData() {
		// An unset value returns an empty array without parsing. A malformed value is logged
		// together with its raw text and also yields an empty array, so callers can iterate the
		// result without checks.
		String rawSettings = BravelixDataStore.getString("",
				"com.bravelix.targetedsearch.config");
		if (!BravelixString.isSet(rawSettings))
			return new JSONArray();
		try {
			return new JSONArray(rawSettings);
		} catch (Exception e) {
			BravelixLog.logError("Unable to parse persisted settings: " + rawSettings, e);
			return new JSONArray();
		}
	}

	public static JSONArray getFolksonomy() {
		// Follows the same rules as getTargetedSearchData: unset or malformed stored text gives an
		// empty array rather than an exception.
		String raw = BravelixDataStore.getString("",
				"com.bravelix.targetedsearch.folksonomy");
		if (!BravelixString.isSet(raw))
			return new JSONArray();
		try {
			return new JSONArray(raw);
		} catch (Exception ex) {
			BravelixLog.logError("Unable to parse persisted folksonomy: " + raw, ex);
			return new JSONArray();
		}
	}

	public static boolean isRichLinksDisabled() {
		return BravelixDataStore.getBoolean("",
				"com.bravelix.targetedsearch.rich.links.disabled");
	}

	protected static void saveFolksonomy(JSONArray folksonomyData) {
		BravelixDataStore.setString("",
				"com.bravelix.targetedsearch.folksonomy",
				folksonomyData.toString());
	}

	public static void setAllowDuplicateFilterNames(boolean toggle) {
		BravelixDataStore.setBoolean("",
				"com.bravelix.targetedsearch.allow.duplicate.filter.names", toggle);
	}

	/**
	 * The array is stored as its toString text, which is the form getTargetedSearchData parses
	 * back.
	 */
	protected static void saveSettings(JSONArray settingsData) {
		BravelixDataStore.setString("",
				"com.bravelix.targetedsearch.config",
				settingsData.toString());
		// The caches are reset after the write so that later reads see the newly stored groups, and
		// the other nodes are told to reset theirs.
		FilterGroup.resetCaches();
		// The event carries the saved array so other nodes can act on it.
		Confluence.publishEvent(new SearchCategoriesUpdatedClusterEvent(settingsData));
	}

	public static void setRichLinksDisabled(boolean toggle) {
		BravelixDataStore.setBoolean("",
				"com.bravelix.targetedsearch.rich.links.disabled", toggle);
	}

	/**
	 * Create a map of list grouped by the FilterGroup
	 * 
	 */
	public static Map<String, List<String>> sortFilterLabelsByFilterGroup(
			List<String> filterLabels) {
		// Labels keep their input order within each group, but HashMap gives no order between
		// groups. Example: ["a","x"], where "a" belongs to a filter in group "Region" and "x"
		// matches no filter, gives {"Region":["a"], "::FOLKSONOMY::":["x"]}. A null list gives an
		// empty map, and a duplicate label is listed twice.
		Map<String, List<String>> selectedFilterGroups = new HashMap<String, List<String>>();
		if (filterLabels == null)
			return selectedFilterGroups;
		for (String filterLabel : filterLabels) {
			Filter filter = Filter.getFilterByLabel(filterLabel);
			String filterGroupName = (filter == null) ? FOLKSONOMY_GROUP_NAME
					: filter.getParent().getDisplayName();
			if (!selectedFilterGroups.containsKey(filterGroupName)) {
				selectedFilterGroups.put(filterGroupName,
						new ArrayList<String>());
			}
			selectedFilterGroups.get(filterGroupName).add(filterLabel);
		}
		return selectedFilterGroups;
	}
}
