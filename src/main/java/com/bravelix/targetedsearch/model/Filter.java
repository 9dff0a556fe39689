/*
 * Models one selectable search filter in a tree where FilterGroups hold Filters and a Filter can
 * hold subcategory FilterGroups. The tree is built recursively from JSON settings and written back
 * through toJSONObject. A filter's label is its group's prefix joined to its own suffix. Static
 * maps by label, display name and key are built lazily by a depth-first walk of
 * FilterGroup.getFilterGroups(), and resetCaches drops them so the next lookup rebuilds. validate
 * checks a filter being edited against those maps for names and labels already used under a
 * different key.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filter implements Comparable {

	protected static final String SAFE_ID_KEY = "safeId";
	protected static final String DISPLAY_KEY = "displayString";
	protected static final String LABEL_KEY = "label";
	protected static final String LABEL_SUFFIX_KEY = "labelSuffix";	
	protected static final String PROMOTED_KEY = "promoted";
	protected static final String SUBCATEGORIES_KEY = "subcategories";
	protected static final String COMPOSED_LABEL_DELIMITER = "__";
	
	/**
	 * Shared by all lookups; null means the maps have not been built yet or were reset.
	 */
	protected static Map<String, Filter> allFiltersByLabel;
	protected static Map<String, Filter> allFiltersByDisplayName;
	protected static Map<String, Filter> allFiltersByKey;

	private FilterGroup parent;
	private String key;
	private String displayName;	
	private String labelSuffix;
	private boolean promoted;
	private BravelixList<FilterGroup> subcategories;
	
	/**
	 * The suffix comes from labelSuffix when present and otherwise from the older label field.
	 * Promoted is true only when that key exists and its string reads as true. Each subcategory
	 * group is constructed first and only then linked back to this filter.
	 */
	public Filter(FilterGroup parent, JSONObject settings) {
		this(
				parent,
				(String)settings.get(SAFE_ID_KEY),
				(String)settings.get(DISPLAY_KEY),
				(String)(settings.has(LABEL_SUFFIX_KEY) ? 
						settings.get(LABEL_SUFFIX_KEY) :
						settings.get(LABEL_KEY)),
				settings.has(PROMOTED_KEY) && 
				BravelixBoolean.booleanValue(settings.getString(PROMOTED_KEY))
				);
		
		if (settings.has(SUBCATEGORIES_KEY)) {
			JSONArray subcategoriesData = settings.getJSONArray(SUBCATEGORIES_KEY);
			for (JSONObject subcategorySettings : subcategoriesData.objects()) {
				FilterGroup subcategory = new FilterGroup(subcategorySettings);
				addSubcategory(subcategory);
				subcategory.setParentFilter(this);
			}
		}
	}

	public Filter(FilterGroup parent, String displayName, String labelSuffix, boolean promoted) {
		this(parent, null, displayName, labelSuffix, promoted);
	}
	
	/**
	 * The suffix is lowercased, so settings typed as "HR" give the label suffix "hr". A null
	 * safeId makes isNew true until a key exists.
	 */
	public Filter(FilterGroup parent, String safeId, String displayName, String labelSuffix, boolean promoted) {
		this.parent = parent;
		key = safeId;
		this.displayName = BravelixString.trimToString(displayName);
		this.labelSuffix = BravelixString.trimToString(labelSuffix).toLowerCase();	
		this.promoted = promoted;
	}
	
	/**
	 * Lazy load. Whichever of the three getters runs first builds all three maps. Each getter reads
	 * its map under the FilterGroup lock that guards the loading and reset of the groups, so the
	 * maps are never built from a half-filled group list, nor read while a reset has cleared them.
	 */
	static protected Map<String, Filter> getAllFiltersByDisplayName() {
		synchronized(FilterGroup.class) {
			if (allFiltersByDisplayName == null) {
				initializeFiltersDictionaries();
			}
			return allFiltersByDisplayName;
		}
	}
	
	protected static Map<String, Filter> getAllFiltersByKey() {
		synchronized(FilterGroup.class) {
			if (allFiltersByKey == null) {
				initializeFiltersDictionaries();
			}
			return allFiltersByKey;
		}
	}

	protected static Map<String, Filter> getAllFiltersByLabel() {
		synchronized(FilterGroup.class) { 
			if (allFiltersByLabel == null){
				initializeFiltersDictionaries();
			}
			return allFiltersByLabel;
		}
	}
	
	public static Filter getFilterByKey(String filterKey) {
		return getAllFiltersByKey().get(filterKey);
	}
	
	public static Filter getFilterByLabel(String filterLabel) {
		return getAllFiltersByLabel().get(filterLabel);
	}

	public static Filter getFilterByName(String filterName) {
		return getAllFiltersByDisplayName().get(filterName);
	}
	
	/**
	 * A null array yields an empty list; each element must be a JSONObject or the cast throws.
	 */
	protected static List<Filter> getFilters(FilterGroup parent, JSONArray filtersData) {
		if (filtersData == null) {
			return new ArrayList<Filter>();
		}
		
		List<Filter> filters = new ArrayList<Filter>();
		
		for (Object data: filtersData) {
			Filter filter = new Filter(parent, (JSONObject)data);
			filters.add(filter);
		}
		
		return filters;
	}
	
	public static List<Filter> getFiltersForLabels(List<String> labels) {
		List<Filter> filters = new ArrayList<Filter>();
		if (labels == null) return filters;
		
		for (String label : labels) {
			Filter filter = getFilterByLabel(label);
			if (filter != null) {
				filters.add(filter);
			}
		}
		
 		return filters;
	}
	
	/**
	 * True once the key map holds at least one filter, counting subcategory filters anywhere in
	 * the tree.
	 */
	public static boolean hasFilters() {
		return !getAllFiltersByKey().values().isEmpty();
	}
	
	/**
	 * Fills fresh maps and assigns all three only at the end, so a reader never sees a half-built
	 * map. This method locks Filter.class, while the getters also hold FilterGroup.class. When
	 * there is no group list, the maps are left as they were.
	 */
	protected static synchronized void initializeFiltersDictionaries() {
		Map<String, Filter> newFiltersByLabel = new HashMap<String, Filter>();
		Map<String, Filter> newFiltersByDisplayName = new HashMap<String, Filter>();
		Map<String, Filter> newFiltersByKey = new HashMap<String, Filter>();
		List<FilterGroup> filterGroups = FilterGroup.getFilterGroups();
		if (filterGroups == null) return;
		
		initializeFiltersDictionariesFor(
				FilterGroup.getFilterGroups(), 
				newFiltersByLabel, 
				newFiltersByDisplayName,
				newFiltersByKey);
		
		allFiltersByLabel = newFiltersByLabel;
		allFiltersByDisplayName = newFiltersByDisplayName;
		allFiltersByKey = newFiltersByKey;
	}
	
	/**
	 * Visits each filter and then its subcategory groups depth first. With repeated labels, names
	 * or keys, the filter visited last replaces the earlier ones in that map.
	 */
	protected static void initializeFiltersDictionariesFor(
			List<FilterGroup> filterGroups, 
			Map<String, Filter> newFiltersByLabel,
			Map<String, Filter> newFiltersByDisplayName,
			Map<String, Filter> newFiltersByKey) {
				
		for (FilterGroup filterGroup : filterGroups) {
			List<Filter> filters = filterGroup.getFilters();
			for (Filter filter : filters) {
				newFiltersByLabel.put(filter.getLabel(), filter);
				newFiltersByDisplayName.put(filter.getDisplayName(), filter);
				newFiltersByKey.put(filter.getKey(), filter);
				initializeFiltersDictionariesFor(
						filter.getSubcategories(), 
						newFiltersByLabel, 
						newFiltersByDisplayName,
						newFiltersByKey);
			}	
		}
	}
	
	/**
	 * Each entry is matched only as a label, never as a display name, and unmatched entries are
	 * dropped: ["hr", "Unknown"] gives ["hr"] when only hr is a filter label.
	 */
	public static BravelixList<String> labelsFromFilters(List<String> labelsOrFilterNames) {
		if (labelsOrFilterNames == null) {
			return new BravelixList<String>();
		}		
		BravelixList<String> labels = new BravelixList<String>(labelsOrFilterNames.size());
		for (Filter filter : getFiltersForLabels(labelsOrFilterNames)) {
			labels.add(filter.getLabel());
		}
		return labels;
	}
	
	/**
	 * The next lookup by name, label or key rebuilds and replaces all three maps.
	 */
	public static void resetCaches() {
		allFiltersByDisplayName = null;
		allFiltersByLabel = null;
		allFiltersByKey = null;
	}
	
	/**
	 * Null entries are skipped rather than written.
	 */
	public static JSONArray toJSONArray(List<Filter> filters) {
		JSONArray json = new JSONArray();
		
		for (Filter filter : filters) {
			if (filter != null) json.put(filter.toJSONObject());
		}
		
		return json;
	}
	
	public void addSubcategory(FilterGroup subcategory) {
		getSubcategories().add(subcategory);
	}
	
	public String auiLabelLozengeHTML(String classes, String attributes, boolean closeable) {
		return Confluence.auiLabelLozengeHTML(
				getLabel(), getDisplayName(), "filter " + classes, attributes, closeable
				);
	}
	
	/**
	 * Orders by display name ignoring case, so "apple" sorts before "Banana".
	 */
	@Override
	public int compareTo(Object anotherFilter) throws ClassCastException {
		if (!(anotherFilter instanceof Filter))
			throw new ClassCastException("Expected a Filter instance in attempt to compare.");
		
		String anotherFilterName = ((Filter)anotherFilter).getDisplayName();
		
		return this.getDisplayName().compareToIgnoreCase(anotherFilterName);
	}
	
	public void delete() {
		getParent().deleteFilter(this);
	};
	
	public void deleteSubcategory(FilterGroup subcategory) {
		getSubcategories().remove(subcategory);
	}
	
	/**
	 * A filter sits at its group's depth; one with no group reports 0.
	 */
	public int getDepth() {
		return getParent() == null ? 0 : getParent().getDepth();
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getKey() {
		return key;
	}

	/**
	 * With parent prefix "dept" and suffix "hr" the label is "dept__hr"; without a prefix it is
	 * just "hr". It is recomputed on every call, so a prefix change alters it while the label map
	 * keeps the old entry until resetCaches.
	 */
	public String getLabel() {
		BravelixList<String> parts = new BravelixList<String>(2);
		if (getParent() != null && getParent().hasLabelPrefix()) {
			parts.add(getParent().getLabelPrefix());
		}
		parts.add(getLabelSuffix());
		return parts.join(COMPOSED_LABEL_DELIMITER);
	}
	
	public String getLabelSuffix() {
		return labelSuffix;
	}
	
	public FilterGroup getParent() {
		return parent;
	}

	/**
	 * Collects the owning group's key, then the key of the group holding that group's parent
	 * filter, and so on upward, nearest first; a filter in a top-level group yields one key.
	 */
	public BravelixList<String> getParentFilterGroupKeys() {
		BravelixList<String> keys = new BravelixList<String>();
		
		FilterGroup parent = getParent();
		while (parent != null) {
			keys.add(parent.getKey());
			parent = parent.getParentFilter() == null ? null :
				parent.getParentFilter().getParent(); 
		}
		
		return keys;
	}
	
	/**
	 * Labels of the filters above this one, nearest first; a filter whose group has no parent
	 * filter yields an empty list.
	 */
	public BravelixList<String> getParentLabels() {
		BravelixList<String> labels = new BravelixList<String>();
		
		FilterGroup parent = getParent();
		while (parent != null) {
			if (parent.getParentFilter() != null) {
				labels.add(parent.getParentFilter().getLabel());
			}
			parent = parent.getParentFilter() == null ? null :
				parent.getParentFilter().getParent(); 
		}
		
		return labels;
	}

	
	public BravelixList<FilterGroup> getSubcategories() {
		if (subcategories == null) subcategories = new BravelixList<FilterGroup>();
		return subcategories;
	}

	public boolean isNew() {
		return !BravelixString.isSet(getKey());
	}

	public boolean isPromoted() {
		return promoted;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Unlike the constructor, the setters store the value without lowercasing or trimming.
	 */
	public void setLabelSuffix(String labelSuffix) {
		this.labelSuffix = labelSuffix;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	/**
	 * A new filter gets a freshly generated id only in the JSON; the key field stays unset, so
	 * isNew remains true. Both the suffix and the composed label are written, and the JSON
	 * constructor reads the suffix first.
	 */
	protected JSONObject subcategorylessJSONObject() {
		JSONObject json = new JSONObject();
		json.put(SAFE_ID_KEY, isNew() ? SafeId.globalSafeId() : getKey());
		json.put(DISPLAY_KEY, getDisplayName());
		json.put(LABEL_SUFFIX_KEY, getLabelSuffix());
		json.put(LABEL_KEY, getLabel());
		json.put(PROMOTED_KEY, isPromoted());
		return json;
	}
	
	protected JSONObject toJSONObject() {
		JSONObject json = subcategorylessJSONObject();
		json.put(SUBCATEGORIES_KEY, toSubcategoriesJSONArray());
		return json;
	}

	private JSONArray toSubcategoriesJSONArray() {
		return toSubcategoriesJSONArray(getSubcategories());
	}

	private JSONArray toSubcategoriesJSONArray(BravelixList<FilterGroup> subcategories) {
		JSONArray json = new JSONArray();
		for (FilterGroup subcategory : subcategories) {
			json.put(subcategory.toJSONObject());
		}
		return json;
	}
	
	/**
	 * Checks against the current global maps, building them first if needed.
	 */
	public BravelixList<String> validate() {
		return validate(getAllFiltersByDisplayName(), getAllFiltersByLabel());
	}
	
	public BravelixList<String> validate(
			Map<String, Filter> filtersByDisplayName, 
			Map<String, Filter> filtersByLabel) {
		
		// Collects localized messages; an empty list means the filter is valid.
		BravelixList<String> errors = new BravelixList<String>();
					
		if (getParent() == null) {
			errors.add(Confluence.getText("com.bravelix.targetedsearch.settings.error.no.category", new Object[] { getLabelSuffix() }));
		}
		
		boolean invalidLabel = !Confluence.isValidLabelName(getLabelSuffix());

		if (invalidLabel) {
			errors.add(Confluence.getText("com.bravelix.targetedsearch.settings.label.invalid", new Object[] { getLabelSuffix() }));
		}
		
		if (!BravelixString.isSet(getDisplayName())) {
			errors.add(Confluence.getText("com.bravelix.targetedsearch.settings.display.invalid", new Object[] { getLabelSuffix() }));
		}
		
		// A match with the same key is this filter being edited and is no conflict, while a null
		// key marks a new filter, so any match conflicts. Example: editing key k1 named "HR" finds
		// k1 and passes, but a new filter named "HR" fails.
		Filter existingFilter = filtersByDisplayName.get(getDisplayName());
		if (
				!SearchSettings.allowDuplicateFilterNames() &&
				existingFilter != null &&
				(getKey() == null || !existingFilter.getKey().equals(getKey()))) 
		{
			errors.add(MessageFormat.format(
					Confluence.getText("com.bravelix.targetedsearch.settings.display.duplicate"), 
					existingFilter.getDisplayName()
					));
		}

		// Label clashes are checked even when duplicate names are allowed, because the label map
		// holds only one filter per label.
		existingFilter = filtersByLabel.get(getLabel());
		if (
				existingFilter != null &&
				(getKey() == null || !existingFilter.getKey().equals(getKey()))) 
		{
			errors.add(MessageFormat.format(
					Confluence.getText("com.bravelix.targetedsearch.settings.filter.in.use.as"), 
					existingFilter.getDisplayName(),
					getLabel()
					));
		}
		
		return errors;
	}
}
