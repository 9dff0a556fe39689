/*
 * Exercises FilterGroup, Filter, SearchSettings and Folksonomy against the shared settings store.
 * Tests that change global state undo it in a finally block, because the category order, the
 * duplicate-name switch and emptied caches would otherwise carry into later tests.
 */
package com.bravelix.targetedsearch.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.targetedsearch.SiteTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The filter taxonomy as the settings store keeps it: saved, then read back through fresh caches.
 */
class TaxonomyTest extends SiteTest {

	private static List<String> names(List<FilterGroup> groups) {
		List<String> names = new ArrayList<String>();
		groups.forEach(group -> names.add(group.getDisplayName()));
		return names;
	}

	@Test
	void groupsFiltersAndSubcategoriesSurviveASaveAndReload() {
		// Colour is visible to design, excluded from archive and promoted; Red is passed true and
		// Blue false, which decides the promoted and unpromoted filters checked below.
		FilterGroup colour = new FilterGroup("Colour", new ArrayList<String>(List.of("design")), List.of("archive"), "colour", true);
		Filter red = new Filter(colour, "Red", "Red", true);
		colour.addFilter(red);
		colour.addFilter(new Filter(colour, "Blue", "blue", false));
		FilterGroup shade = new FilterGroup("Shade");
		// The subcategory link is set both ways: Shade names Red as its parent and Red lists
		// Shade.
		shade.setParentFilter(red);
		shade.addFilter(new Filter(shade, "Crimson", "crimson", false));
		red.addSubcategory(shade);
		// The existing groups are saved along with Colour; resetCaches then makes the lookups
		// below read what was saved.
		List<FilterGroup> groups = new ArrayList<FilterGroup>(FilterGroup.getFilterGroups());
		groups.add(colour);
		FilterGroup.saveFilterGroups(groups);
		FilterGroup.resetCaches();

		// Name lookup ignores case, and a group read back from the store is no longer new.
		FilterGroup stored = FilterGroup.getFilterGroupByName("colour");
		assertEquals(List.of("design"), stored.getVisibleTo());
		assertEquals(List.of("archive"), stored.getExcludeFrom());
		assertTrue(stored.isPromoted());
		assertFalse(stored.isNew());
		// Red was given the label Red but is read back as colour__red.
		Filter storedRed = Filter.getFilterByLabel("colour__red");
		assertEquals("Red", storedRed.getDisplayName());
		assertEquals(List.of(storedRed), stored.getPromotedFilters());
		assertEquals("Blue", stored.getUnpromotedFilters().get(0).getDisplayName());
		FilterGroup storedShade = FilterGroup.getFilterGroupByName("Shade");
		assertEquals(storedRed, storedShade.getParentFilter());
		// Crimson's parent group keys run from its own group outward: Shade, then Colour.
		assertEquals(1, storedShade.getDepth());
		assertEquals(List.of("colour__red"), Filter.getFilterByLabel("crimson").getParentLabels());
		assertEquals(List.of(storedShade.getKey(), stored.getKey()),
				Filter.getFilterByLabel("crimson").getParentFilterGroupKeys());
	}

	@Test
	void visibilityAndExclusionDecideTheGroupsOfASpace() {
		// Department is visible only to the business category, which holds SALES, so ENG lacks it;
		// ARCH gets no groups at all.
		assertEquals(List.of("Region", "Product"), names(FilterGroup.getFilterGroupsForSpace("ENG")));
		assertEquals(List.of("Region", "Product", "Status", "Department"),
				names(FilterGroup.getFilterGroupsForSpace("SALES")));
		assertTrue(FilterGroup.getFilterGroupsForSpace("ARCH").isEmpty());
	}

	@Test
	void storedCategoryOrderComesFirstThenNames() {
		FilterGroup.saveFilterCategoryOrder(List.of("Status", "Product"));
		try {
			List<FilterGroup> groups = new ArrayList<FilterGroup>(FilterGroup.getFilterGroups());
			// A null comparator sorts by natural order: the stored category order first, then the
			// rest by name ignoring case.
			groups.sort(null);
			List<String> rest = names(groups).subList(2, groups.size());
			assertEquals(List.of("Status", "Product"), names(groups).subList(0, 2));
			assertEquals(rest.stream().sorted(String::compareToIgnoreCase).toList(), rest);
		} finally {
			FilterGroup.saveFilterCategoryOrder(List.of());
		}
	}

	@Test
	void validationRefusesBlankDuplicateAndInvalidNames() {
		FilterGroup region = FilterGroup.getFilterGroupByKey("region");
		assertEquals(1, new FilterGroup("REGION").validate().size());
		assertEquals(1, new FilterGroup(" ").validate().size());
		// The same name with Region's own key passes, so the duplicate check does not count a
		// group against itself.
		assertTrue(new FilterGroup(region.getKey(), "Region", null, null, null, false).validate().isEmpty());

		assertTrue(new Filter(region, "Antarctica", "antarctica", false).validate().isEmpty());
		// Display names and labels must each be unique, and a colon makes a label invalid; each
		// case gives one error.
		assertEquals(1, new Filter(region, "EMEA", "emea2", false).validate().size());
		assertEquals(1, new Filter(region, "Europe", "emea", false).validate().size());
		assertEquals(1, new Filter(region, "Odd", "a:b", false).validate().size());
		assertEquals(2, new Filter(null, "", "x", false).validate().size());
		// With the global switch on, a repeated display name passes.
		SearchSettings.setAllowDuplicateFilterNames(true);
		try {
			assertTrue(new Filter(region, "EMEA", "emea2", false).validate().isEmpty());
		} finally {
			SearchSettings.setAllowDuplicateFilterNames(false);
		}
	}

	@Test
	void emptiedCachesKnowNoFilterByAnyLookupUntilReloaded() {
		String key = Filter.getFilterByLabel("emea").getKey();
		// resetCaches(false) empties the caches without reloading them, so no lookup finds a
		// filter until resetCaches() runs.
		FilterGroup.resetCaches(false);
		try {
			assertFalse(Filter.hasFilters());
			assertNull(Filter.getFilterByKey(key));
		} finally {
			FilterGroup.resetCaches();
		}
		assertEquals("EMEA", Filter.getFilterByKey(key).getDisplayName());
	}

	@Test
	void aPromotedFilterLeavesTheFolksonomy() {
		// Labels are trimmed and lowercased on the way in.
		Folksonomy.addLabel(" HowTo2 ");
		assertTrue(Folksonomy.isOnList("howto2"));
		FilterGroup region = FilterGroup.getFilterGroupByKey("region");
		// Saving a filter with a folksonomy label removes that label from the folksonomy, and
		// adding it again afterwards is refused.
		region.addFilterAndSave(new Filter(region, "How to", "howto2", false));
		assertFalse(Folksonomy.isOnList("howto2"));
		Folksonomy.addLabel("howto2");
		assertFalse(Folksonomy.isOnList("howto2"));
		assertNull(Filter.getFilterByLabel("nothing"));
	}
}
