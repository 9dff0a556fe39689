/*
 * Builds a tab-separated text export of the filter-group tree in a lazily created StringBuilder;
 * callers run prepareExport and then read getBuilder. After the header row, each group gets one
 * row with its own columns, followed by one row per filter. Each filter row is followed at once by
 * its subcategory groups, so the tree is written depth-first. A parent always comes before its
 * children, and each subgroup row names its parent filter's label. Filter rows fill all eight
 * header columns, while group rows leave the last two empty.
 */
package com.bravelix.targetedsearch.model;

import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.List;

public class SearchSettingsExporter {
	protected static final String FILTER_GROUP_NAME = "Filter Group Name";
	protected static final String VISIBLE_TO = "Visible To";
	protected static final String EXCLUDE_FROM = "Exclude From";
	protected static final String CATEGORY_LABEL_PREFIX = "Category Label Prefix";
	protected static final String PARENT_FILTER = "Parent Filter Label";
	protected static final String PROMOTED = "Promoted";
	protected static final String FILTER_NAME = "Filter Name";
	protected static final String FILTER_LABEL = "Filter Label";
	protected StringBuilder builder;

	protected void append(String data) {
		getBuilder().append(BravelixString.isSet(data) ? data : "");
	}

	public StringBuilder getBuilder() {
		if (builder == null) {
			builder = new StringBuilder();
		}
		return builder;
	}

	protected void newLine() {
		// The separator comes from the system property, so the line endings depend on the platform
		// that runs the export.
		getBuilder().append(System.getProperty("line.separator"));
	}

	public void prepareExport() {
		writeHeaderRow();
		writeFilterGroupsAndFilters();
	}

	/**
	 * False is written as an empty cell rather than "false". Only true produces the text "true".
	 */
	protected void tab(boolean data) {
		tab(data ? Boolean.toString(data) : null);
	}

	/**
	 * Null or unset values become an empty cell. Every cell ends with a tab, which is why the last
	 * column of a row is written with append instead.
	 */
	protected void tab(String data) {
		getBuilder().append(BravelixString.isSet(data) ? data : "").append('\t');
	}

	protected void writeFilterGroupsAndFilters() {
		// The FilterGroup class lock is also held by the importer, so an export cannot interleave
		// with an import in the same JVM.
		synchronized (FilterGroup.class) {
			writeFilterGroups(FilterGroup.getFilterGroups());
		}
	}

	protected void writeFilterGroups(List<FilterGroup> filterGroups) {
		for (FilterGroup group : filterGroups) {
			tab(group.getDisplayName());
			List<String> visibleTo = group.getVisibleTo();
			List<String> excludeFrom = group.getExcludeFrom();
			// A null or empty list gives an empty cell. Otherwise the names are joined with
			// commas, for example [staff, admins] becomes "staff,admins".
			tab((visibleTo == null) || visibleTo.isEmpty() ? null
					: new BravelixList<String>(visibleTo).join(","));
			tab((excludeFrom == null) || excludeFrom.isEmpty() ? null
					: new BravelixList<String>(excludeFrom).join(","));
			tab(group.getLabelPrefix());
			// Subcategory groups record their parent filter's label here. Top-level groups leave
			// the cell empty.
			tab(group.getParentFilter() == null ? null
					: group.getParentFilter().getLabel());
			tab(group.isPromoted());
			newLine();
			writeFiltersForFilterGroup(group);
		}
	}

	protected void writeFiltersForFilterGroup(FilterGroup filterGroup) {
		List<Filter> filters = filterGroup.getFilters();
		for (Filter filter : filters) {
			tab(filterGroup.getDisplayName());
			tab(null);// Visible To
			tab(null);// Exclude From
			tab(null);// Category Label Prefix
			tab(null);// Parent Filter
			tab(filter.isPromoted());
			tab(filter.getDisplayName());
			// The final cell is the filter's label suffix, written without a trailing tab.
			append(filter.getLabelSuffix());
			newLine();
			// The recursion here writes each subcategory group directly under the row of the
			// filter that holds it.
			writeFilterGroups(filter.getSubcategories());
		}
	}

	protected void writeHeaderRow() {
		tab(FILTER_GROUP_NAME);
		tab(VISIBLE_TO);
		tab(EXCLUDE_FROM);
		tab(CATEGORY_LABEL_PREFIX);
		tab(PARENT_FILTER);
		tab(PROMOTED);
		tab(FILTER_NAME);
		append(FILTER_LABEL);
		newLine();
	}
}
