/*
 * Models a search facet: a display name, a label stored lowercased, and an optional id, owned by a
 * parent Category. getFacets builds facets from a JSON settings array, and toJSONArray writes them
 * back. Three static maps index the facets of every category by key, label and display name. They
 * are built on the first lookup and cleared by resetCaches, so lookups keep returning the old
 * facets until that reset. validate checks these maps to reject a display name or label that a
 * facet with a different key already holds.
 */
package com.bravelix.targetedsearch.model;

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

public class Facet implements Comparable {

	private Category parent;
	protected static Map<String, Facet> allFacetsByKey;
	protected static Map<String, Facet> allFacetsByLabel;
	protected static Map<String, Facet> allFacetsByDisplayName;
	private String key;
	private String displayName;
	private String label;

	protected static final String SAFE_ID_KEY = "safeId";
	protected static final String DISPLAY_KEY = "displayString";
	protected static final String LABEL_KEY = "label";

	/**
	 * Reads the id, display name and label from the keys named by the constants below, so a key
	 * missing from the settings passes null.
	 */
	public Facet(Category parent, JSONObject settings) {
		this(parent, (String) settings.get(SAFE_ID_KEY),
				(String) settings.get(DISPLAY_KEY), (String) settings
						.get(LABEL_KEY));
	}

	public Facet(Category parent, String displayName, String label) {
		this(parent, null, displayName, label);
	}

	public Facet(Category parent, String safeId, String displayName, String label) {
		this.parent = parent;
		this.key = safeId;
		this.displayName = BravelixString.trimToString(displayName);
		// Labels are lowercased so that label lookups match whatever case was entered; setLabel
		// stores its value without this step.
		this.label = BravelixString.trimToString(label).toLowerCase();
	}

	/**
	 * Each getter tests only its own map, but initializeFacetsDictionaries rebuilds all three maps
	 * together.
	 */
	protected static Map<String, Facet> getAllFacetsByDisplayName() {
		if (allFacetsByDisplayName == null) {
			initializeFacetsDictionaries();
		}
		return allFacetsByDisplayName;
	}

	protected static Map<String, Facet> getAllFacetsByKey() {
		if (allFacetsByKey == null) {
			initializeFacetsDictionaries();
		}
		for (String key : allFacetsByKey.keySet()) {
			System.out.println(key + "  ::  " +allFacetsByKey.get(key).getDisplayName());
		}
		return allFacetsByKey;
	}

	protected static Map<String, Facet> getAllFacetsByLabel() {
		if (allFacetsByLabel == null) {
			initializeFacetsDictionaries();
		}
		return allFacetsByLabel;
	}

	public static Facet getFacetByKey(String facetKey) {
		return getAllFacetsByKey().get(facetKey);
	}

	public static Facet getFacetByLabel(String facetLabel) {
		return getAllFacetsByLabel().get(facetLabel);
	}

	public static Facet getFacetByName(String facetName) {
		return getAllFacetsByDisplayName().get(facetName);
	}

	/**
	 * A null array yields an empty list, and each element must be a JSONObject or the cast throws
	 * ClassCastException.
	 */
	protected static List<Facet> getFacets(Category parent, JSONArray facetsData) {
		if (facetsData == null) {
			return new ArrayList<Facet>();
		}
		List<Facet> facets = new ArrayList<>();
		for (Object data : facetsData) {
			Facet facet = new Facet(parent, (JSONObject) data);
			facets.add(facet);
		}
		return facets;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Rebuilds all three lookups from the configured categories. When two facets share a label,
	 * display name or key, the later one overwrites the earlier. If there are no categories, the
	 * maps stay empty rather than null, so they are not rebuilt until resetCaches is called. The
	 * maps are filled first and only then published, so lookups never see a half-built map.
	 */
	protected static void initializeFacetsDictionaries() {
		Map<String, Facet> newFacetsByLabel = new HashMap<>();
		Map<String, Facet> newFacetsByDisplayName = new HashMap<>();
		Map<String, Facet> newFacetsByKey = new HashMap<>();
		List<Category> categories = Category
				.getTargetedSearchCategories();
		// A null category list returns before anything is published. The static maps keep their
		// previous values, including null, so the next getter call runs the rebuild again.
		if (categories == null) {
			return;
		}
		for (Category category : categories) {
			List<Facet> facets = category.getFacets();
			for (Facet facet : facets) {
				newFacetsByLabel.put(facet.getLabel(), facet);
				newFacetsByDisplayName.put(facet.getDisplayName(), facet);
				newFacetsByKey.put(facet.getKey(), facet);
			}
		}
		allFacetsByLabel = newFacetsByLabel;
		allFacetsByDisplayName = newFacetsByDisplayName;
		allFacetsByKey = newFacetsByKey;
	}

	/**
	 * Nulling the maps makes the next lookup rebuild all three from the current categories.
	 */
	public static void resetCaches() {
		allFacetsByDisplayName = null;
		allFacetsByLabel = null;
		allFacetsByKey = null;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	protected static JSONArray toJSONArray(List<Facet> facets) {
		JSONArray json = new JSONArray();
		for (Facet facet : facets) {
			json.add(facet.toJSONObject());
		}
		return json;
	}

	@Override
	public int compareTo(Object anotherFacet) throws ClassCastException {
		if (!(anotherFacet instanceof Facet)) {
			throw new ClassCastException(
					"Expected a Facet instance in attempt to compare.");
		}
		String anotherFacetName = ((Facet) anotherFacet).getDisplayName();
		return getDisplayName().compareTo(anotherFacetName);
	}

	public void delete() {
		getParent().deleteFacet(this);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLabel() {
		return label;
	}

	protected Category getParent() {
		return parent;
	}

	/**
	 * A facet without a key is treated as unsaved, and toJSONObject then gives it an id.
	 */
	public boolean isNew() {
		return !BravelixString.isSet(getKey());
	}

	private JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		// A new facet gets a fresh SafeId on each call, and the id is not stored back into key, so
		// serializing the same new facet twice gives two different ids.
		json.put(SAFE_ID_KEY, isNew() ? SafeId.safeId() : getKey());
		json.put(DISPLAY_KEY, getDisplayName());
		json.put(LABEL_KEY, getLabel());
		return json;
	}

	public List<String> validate() {
		List<String> errors = new ArrayList<>();
		if (getParent() == null) {
			errors.add(Confluence.getText("facets.settings.error.no.category"));
		}
		// The label check runs even when earlier checks have failed, so all errors are collected
		// in one pass.
		boolean invalidLabel = !Confluence.isValidLabelName(getLabel());
		if (invalidLabel) {
			errors.add(Confluence.getText("facets.settings.label.invalid"));
		}
		if (!BravelixString.isSet(getDisplayName())) {
			errors.add(Confluence.getText("facets.settings.display.invalid"));
		}
		// A match that has the same key is this facet itself. Example: an existing facet with key
		// k and the unchanged name "Docs" finds itself and adds no error. A new facet with a null
		// key named "Docs" fails the equals check and gets the duplicate message.
		Facet existingFacet = getFacetByName(getDisplayName());
		if (existingFacet != null && !(existingFacet.getKey().equals(getKey()))) {
			errors.add(MessageFormat.format(
					Confluence.getText("facets.settings.display.duplicate"),
					existingFacet.getDisplayName()));
		}
		// The same rule applies to labels: a label held by a facet with another key is reported as
		// already in use.
		existingFacet = getFacetByLabel(getLabel());
		if (existingFacet != null && !(existingFacet.getKey().equals(getKey()))) {
			errors.add(MessageFormat.format(
					Confluence.getText("facets.settings.facet.in.use.as"),
					existingFacet.getDisplayName()));
		}
		return errors;
	}
}
