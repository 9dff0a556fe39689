/*
 * Keeps the stored folksonomy, a list of free labels, in a lazily loaded cache in which every
 * label is lower-cased and trimmed. Additions refuse blank, duplicate and filter-owned labels.
 * Each saved change writes the whole list to settings and then reloads the cache from them.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.json.jsonorg.JSONArray;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.List;

public class Folksonomy {

	protected static BravelixList<String> folksonomy;

	public static void addLabel(String label) {
		label = adjustLabel(label);
		if (
			BravelixString.isSet(label)
				&& !isOnList(label)
				&& (Filter.getFilterByLabel(label) == null)) {

			getFolksonomy().add(label);
			saveFolksonomy();
		}
	}

	/**
	 * Lower-cases, then trims; a null label throws NullPointerException, which every method here
	 * that takes a label passes through.
	 */
	public static String adjustLabel(String label) {
		return label.toLowerCase().trim();
	}

	public static BravelixList<String> adjustLabels(List<String> labels) {
		BravelixList<String> adjustedLabels =
			new BravelixList<String>(labels.size());
		for (String label : labels) {
			adjustedLabels.add(adjustLabel(label));
		}

		return adjustedLabels;
	}

	public static void addLabels(List<String> labels) {
		for (String label : labels) {
			addLabel(label);
		}
	}

	public static void delete(String label) {
		delete(label, true);
	}

	/**
	 * With saveImmediately false, the removal stays in the cache only until a later save writes
	 * the list.
	 */
	public static void delete(String label, boolean saveImmediately) {
		label = adjustLabel(label);
		if (!getFolksonomy().contains(label)) {
			return;
		}
		getFolksonomy().remove(label);
		if (saveImmediately) {
			saveFolksonomy();
		}
	}

	public synchronized static BravelixList<String> getFolksonomy() {
		if (folksonomy == null) {
			folksonomy = new BravelixList<String>();
			for (String label :
				SearchSettings.getFolksonomy().strings()) {

				folksonomy.add(adjustLabel(label));
			}
		}
		return folksonomy;
	}

	public synchronized static BravelixList<String> getFolksonomyCopy() {
		return new BravelixList<String>(getFolksonomy());
	}

	public static boolean isOnList(String label) {
		label = adjustLabel(label);
		return BravelixString.isSet(label) && getFolksonomy().contains(label);
	}

	public synchronized static void resetCache() {
		folksonomy = null;
		getFolksonomy();
	}

	public synchronized static void saveFolksonomy() {
		// After writing, the cache is rebuilt from the stored array, so it matches what was saved.
		SearchSettings.saveFolksonomy(toJSONArray());
		resetCache();
	}

	private static JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		for (String label : getFolksonomy()) {
			json.put(label);
		}
		return json;
	}

}
