/*
 * Round-trips the search settings through the tab-separated export and import, which work on the
 * stored taxonomy that the other tests share. An import replaces the whole taxonomy, so a test
 * that imports other data re-imports the earlier export in a finally block. A file with errors
 * must leave the store as it was.
 */
package com.bravelix.targetedsearch.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.targetedsearch.SiteTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.struts2.dispatcher.multipart.StrutsUploadedFile;
import org.junit.jupiter.api.Test;

class SearchSettingsExportImportTest extends SiteTest {

	private static SearchSettingsImporter importTsv(String tsv) throws Exception {
		File file = File.createTempFile("taxonomy", ".tsv");
		Files.writeString(file.toPath(), tsv);
		SearchSettingsImporter importer = new SearchSettingsImporter();
		importer.importSettings(StrutsUploadedFile.Builder.create(file).build());
		return importer;
	}

	private static String export() {
		SearchSettingsExporter exporter = new SearchSettingsExporter();
		exporter.prepareExport();
		return exporter.getBuilder().toString();
	}

	@Test
	void theExportReadsBackAsTheSameTaxonomy() throws Exception {
		String before = export();
		// The fifth column of a group row holds its parent filter's label, here widgets, as the
		// assertion on Widget Type below confirms.
		assertTrue(before.contains("Widget Type\t\t\t\twidgets\t"), before);
		SearchSettingsImporter importer = importTsv(before);
		assertEquals(List.of(), importer.getErrors());
		assertEquals(before, export());
		FilterGroup status = FilterGroup.getFilterGroupByName("Status");
		assertEquals(List.of("technical", "archive"), status.getExcludeFrom());
		assertEquals("status__draft", status.getFilters().get(0).getLabel());
		assertEquals("widgets", FilterGroup.getFilterGroupByName("Widget Type").getParentFilter().getLabel());
		assertEquals(List.of("business"), FilterGroup.getFilterGroupByName("Department").getVisibleTo());
	}

	@Test
	void theOldLayoutImportsGroupsAndFilters() throws Exception {
		String before = export();
		try {
			// The older layout has a Group, Name, Label header; a row with only a group name
			// declares the group, and a row with the name in the third column and the label in the
			// fourth adds a filter to it.
			SearchSettingsImporter importer = importTsv("Group\tName\tLabel\nSize\nSize\t\tSmall\tsmall\n");
			assertEquals(List.of(), importer.getErrors());
			assertEquals(List.of("Size"), FilterGroup.getFilterGroups().stream().map(FilterGroup::getDisplayName).toList());
			assertEquals("Small", Filter.getFilterByLabel("small").getDisplayName());
		} finally {
			importTsv(before);
		}
	}

	@Test
	void aFileWithErrorsLeavesTheStoredTaxonomy() throws Exception {
		String before = export();
		// Fresh would be a valid group, but the other two rows are expected to give the two
		// errors, Other naming a parent filter that does not exist, so nothing from the file is
		// applied.
		SearchSettingsImporter importer = importTsv(SearchSettingsExporter.FILTER_GROUP_NAME + "\t\t\t\t\t\t\t\n"
				+ "Fresh\n" + "Missing\t\t\t\t\t\tLost\tlost\n" + "Other\t\t\t\tno-such-filter\n");
		assertEquals(2, importer.getErrors().size());
		assertEquals(before, export());
		assertNull(FilterGroup.getFilterGroupByName("Fresh"));
		assertNotNull(FilterGroup.getFilterGroupByName("Region"));
		// An empty file gives at least one error.
		assertFalse(importTsv("").getErrors().isEmpty());
	}
}
