/*
 * Imports a tab-separated settings file, the same shape the exporter writes, under the FilterGroup
 * class lock. The first line is a header whose cell count picks the current or the older column
 * layout. Each later row becomes a group or a filter, depending on how many cells it has. Imported
 * groups are recorded by name and filters by display name and label, so a row can only refer to
 * groups or parent filters from earlier rows. Problems are collected as messages; if any exist
 * when the rows are done, nothing is saved. Otherwise the filter groups and the folksonomy are
 * saved.
 */
package com.bravelix.targetedsearch.model;

import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class SearchSettingsImporter {
	/**
	 * A row with at least this many cells is a filter, and a row with fewer is a group. A header
	 * with fewer cells marks the old format.
	 */
	protected static final int COLUMN_COUNT = 8;
	/**
	 * Column count of files in the older format, which lacks the visibility,
	 * prefix, parent filter and promoted columns.
	 */
	protected static final int OLD_COLUMN_COUNT = 4;
	/**
	 * Messages gathered over the whole import; a single entry is enough to stop the save.
	 */
	protected BravelixList<String> errors;
	protected BravelixMap<String, FilterGroup> filterGroupsByName;
	protected BravelixMap<String, Filter> filtersByDisplayName;
	protected BravelixMap<String, Filter> filtersByLabel;

	protected void addError(String error) {
		getErrors().add(error);
	}

	protected void addErrors(List<String> errors) {
		for (String error : errors) {
			addError(error);
		}
	}

	public BravelixList<String> getErrors() {
		if (errors == null) {
			errors = new BravelixList<String>();
		}
		return errors;
	}

	public BravelixMap<String, FilterGroup> getFilterGroupsByName() {
		if (filterGroupsByName == null) {
			filterGroupsByName = new BravelixMap<String, FilterGroup>();
		}
		return filterGroupsByName;
	}

	public BravelixMap<String, Filter> getFiltersByDisplayName() {
		if (filtersByDisplayName == null) {
			filtersByDisplayName = new BravelixMap<String, Filter>();
		}
		return filtersByDisplayName;
	}

	public BravelixMap<String, Filter> getFiltersByLabel() {
		if (filtersByLabel == null) {
			filtersByLabel = new BravelixMap<String, Filter>();
		}
		return filtersByLabel;
	}

	protected boolean hasErrors() {
		return !getErrors().isEmpty();
	}

	public void importSettings(UploadedFile dataFile) {
		synchronized (FilterGroup.class) {
			FilterGroup.resetCaches(false);
			try {
				// Any exception thrown while reading or processing the rows lands in the catch
				// below, which records one generic error, and the remaining rows are skipped.
				File file = dataFile.isFile() ? (File) dataFile.getContent() : null;
				// Read in data
				BravelixList<String> linesWithoutHeader = new BravelixList<String>(BravelixFile.readFileUTF8Lines(file));
				String header = linesWithoutHeader.remove(0);
				String[] headerElements = header.split("\\t");
				// Example: the exporter's header has 8 cells, so it is read as the current format,
				// while a 4-cell header selects the old layout.
				boolean oldFormat = headerElements.length < COLUMN_COUNT;
				for (String rawSetting : linesWithoutHeader) {
					rehydrateSetting(rawSetting, oldFormat);
				}
			} catch (Exception ex) {
				addError("Unable to read file.");
			}
			// Any error skips both saves and resets the caches instead, so one bad row stops the
			// whole import.
			if (hasErrors()) {
				FilterGroup.resetCaches(true);
				Folksonomy.resetCache();
			} else {
				FilterGroup.saveFilterGroups();
				Folksonomy.saveFolksonomy();
			}
			// The caches are reset once more whether the import succeeded or failed.
			FilterGroup.resetCaches();
		}
	}

	protected void rehydrateFilter(List<String> elements, boolean oldFormat) {
		if (elements.size() < (oldFormat ? OLD_COLUMN_COUNT : COLUMN_COUNT)) {
			addError("Row contains insufficient data to create Filter: "
					+ elements.get(0));
			return;
		}
		String filterGroupName = BravelixString.trimToString(elements.get(0));
		// The old layout has no promoted column and keeps name and label in cells 2 and 3. The
		// current layout uses cells 5, 6 and 7.
		boolean promoted = oldFormat ? false : BravelixBoolean.booleanValue(elements.get(5));
		String filterName = elements.get(oldFormat ? 2 : 6);
		String filterLabel = elements.get(oldFormat ? 3 : 7);
		BravelixLog.logDebug("Importing Filter: " + filterName + " for FilterGroup : "
				+ filterGroupName + ". Finding FilterGroup...");
		// The group must already have been imported from an earlier row. A group that failed
		// validation is never registered, so its filters are reported here as well.
		FilterGroup parentFilterGroup = getFilterGroupsByName().get(
				filterGroupName);
		if (parentFilterGroup == null) {
			addError("No FilterGroup found by name " + filterGroupName
					+ " for Filter " + filterName + ". Filter not saved.");
			return;
		}
		Filter filter = new Filter(parentFilterGroup, filterName, filterLabel,
				promoted);
		// The check runs against filters accepted so far in this file, so duplicates inside the
		// file are caught.
		List<String> validationErrors = filter.validate(
				getFiltersByDisplayName(), getFiltersByLabel());
		if (validationErrors.isEmpty()) {
			parentFilterGroup.addFilter(filter);
			getFiltersByDisplayName().put(filter.getDisplayName(), filter);
			getFiltersByLabel().put(filter.getLabel(), filter);
			// Filter is valid, so remove it from the Folksonomy
			Folksonomy.delete(filter.getLabel(), false);
		} else {
			addErrors(validationErrors);
		}
	}

	/**
	 * Rows may come from the older format without the promoted column, so
	 * each optional column is read only if present.
	 */
	protected void rehydrateFilterGroup(List<String> elements, boolean oldFormat) {
		// Optional cells are read only when present. Example: "Region\tstaff" gives visibleTo
		// [staff], no excludeFrom, a null prefix, no parent and promoted false.
		String displayName = BravelixString.trimToString(elements.get(0));
		List<String> visibleTo = (elements.size() > 1) ? BravelixString.splitCommaOrSpaceSeparated(elements
				.get(1)) : Collections.EMPTY_LIST;
		List<String> excludeFrom = (elements.size() > 2) ? BravelixString.splitCommaOrSpaceSeparated(elements
				.get(2)) : Collections.EMPTY_LIST;
		String prefix = elements.size() > 3 ? BravelixString.trimToNull(elements.get(3)) : null;
		boolean promoted = elements.size() > 5 ? BravelixBoolean.booleanValue(elements.get(5))
				: false;
		BravelixLog.logDebug("Saving FilterGroup: " + displayName);
		FilterGroup filterGroup = new FilterGroup(displayName, visibleTo,
				excludeFrom, prefix, promoted);
		List<String> validationErrors = filterGroup.validate();
		String parentFilterLabel = elements.size() > 4 ? BravelixString.trimToNull(elements
				.get(4)) : null;
		Filter parentFilter = null;
		if (parentFilterLabel != null) {
			// A parent filter is found only if it was imported from an earlier row.
			parentFilter = getFiltersByLabel().get(parentFilterLabel);
			if (parentFilter == null) {
				validationErrors.add("No parent filter ("
						+ parentFilterLabel + ") found to hold subcategory: "
						+ displayName);
			}
		}
		if (!validationErrors.isEmpty()) {
			addErrors(validationErrors);
			return;
		}
		// The group is registered only after it passes validation. It is then attached either at
		// the top level or under its parent filter.
		getFilterGroupsByName().put(displayName, filterGroup);
		if (parentFilter == null) {
			FilterGroup.addImportedFilterGroup(filterGroup);
		} else {
			parentFilter.addSubcategory(filterGroup);
		}
	}

	protected void rehydrateSetting(String rawSetting, boolean oldFormat) {
		// String.split drops trailing empty strings, so trailing empty cells do not count toward
		// the row size.
		String[] rawElements = rawSetting.split("\\t");
		List<String> elements = Arrays.asList(rawElements);
		// Rows whose first cell is blank, including blank lines, are skipped silently.
		if ((elements.size() < 1) || !BravelixString.isSet(elements.get(0))) {
			return;
		}
		// Example: in the current format a 6-cell row is a group and an 8-cell row is a filter. In
		// the old format, 3 cells make a group and 4 make a filter.
		if (elements.size() < (oldFormat ? OLD_COLUMN_COUNT : COLUMN_COUNT)) {
			rehydrateFilterGroup(elements, oldFormat);
		} else { // Filter
			rehydrateFilter(elements, oldFormat);
		}
	}
}
