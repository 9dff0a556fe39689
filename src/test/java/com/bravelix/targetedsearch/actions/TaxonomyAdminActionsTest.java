/*
 * Drives the taxonomy administration actions over HTTP as admin, editor and plain user, and checks
 * the effects both on the rendered screens and through the FilterGroup and Filter lookups. A
 * successful change redirects with 302 to a settings screen, and a refused or invalid one renders
 * the errors list. Every test that alters the taxonomy or a global setting undoes it in a finally
 * block, so the seeded Region and Product groups and the default settings stay as the other tests
 * expect them. export follows the export redirect to a temporary download and returns the TSV
 * text, which upload-settings takes back for an import.
 */
package com.bravelix.targetedsearch.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.targetedsearch.SiteTest;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Taxonomy administration through the host's dispatch: the filter screen and its operations, the
 * global settings, export and import, and who may use them. Keys are looked up by name, as an
 * import gives the groups new keys.
 */
class TaxonomyAdminActionsTest extends SiteTest {

	/**
	 * The filter screen most taxonomy actions redirect back to.
	 */
	private static final String SCREEN = ACTIONS + "configure-filters.action";
	/**
	 * Message shown in the errors list when the user lacks the right for an action.
	 */
	private static final String REFUSED = "You do not have sufficient permissions to perform this action.";

	/**
	 * Every change goes through POST; the delete-setting check shows GET is refused with 405.
	 */
	private static HttpResponse<String> admin(String action, String... parameters) throws Exception {
		return post("admin", ACTIONS + action + ".action", parameters);
	}

	/**
	 * A missing Location header becomes an empty string, so it fails the equality instead of
	 * throwing.
	 */
	private static void redirects(String to, HttpResponse<String> response) {
		assertEquals(302, response.statusCode(), response.body());
		assertEquals(to, response.headers().firstValue("Location").orElse(""));
	}

	/**
	 * Expects the whole list in one ul in the given order, so an extra or reordered message fails
	 * the check.
	 */
	private static void errors(HttpResponse<String> response, String... errors) {
		assertTrue(response.body().contains("<ul class=\"errors\"><li>" + String.join("</li><li>", errors) + "</li></ul>"),
				response.body());
	}

	/**
	 * Throws a NullPointerException when no group has the name, since the lookup then returns
	 * null.
	 */
	private static String group(String name) {
		return FilterGroup.getFilterGroupByName(name).getKey();
	}

	/**
	 * Same lookup by label for filters, failing the same way when none matches.
	 */
	private static String filter(String label) {
		return Filter.getFilterByLabel(label).getKey();
	}

	/**
	 * Skips a missing group so cleanup can name groups that a failed test may never have created
	 * or renamed.
	 */
	private static void deleteGroup(String name) throws Exception {
		if (FilterGroup.getFilterGroupByName(name) != null) {
			admin("delete-setting", "itemKey", group(name));
		}
	}

	private static String export(String user) throws Exception {
		HttpResponse<String> response = get(user, ACTIONS + "export-settings.action");
		// The Location holds a path and a contentType query; splitting on the query yields the
		// path and the type to pass back as a parameter.
		String[] download = response.headers().firstValue("Location").orElse("").split("\\?contentType=");
		assertEquals("/download/temp/targeted-search-settings.tsv", download[0], response.body());
		response = get(user, download[0], "contentType", download[1]);
		assertEquals("application/tsv", response.headers().firstValue("Content-Type").orElse(""));
		return response.body();
	}

	/**
	 * The rows of a TSV, sorted: the order of groups and filters follows the last save or read
	 * (a save sorts each group's filters), not the taxonomy.
	 */
	private static List<String> rows(String tsv) {
		return tsv.lines().sorted().toList();
	}

	@Test
	void anAdministratorBuildsATwoLevelTaxonomyRestrictedToASpaceCategory() throws Exception {
		try {
			// Each add redirects to the screen; the group's key is read back by name because the
			// action assigns it.
			redirects(SCREEN, admin("add-filter-group", "displayString", "Colour", "label", "colour"));
			redirects(SCREEN, admin("add-filter", "filterGroup", group("Colour"), "displayString", "Red", "label", "red"));
			// A parent label joins the group label and filter label with a double underscore, so
			// Shade hangs under the Red filter of Colour and forms a second level.
			redirects(SCREEN, admin("add-filter-group", "displayString", "Shade", "parentLabel", "colour__red"));
			redirects(SCREEN, admin("add-filter", "filterGroup", group("Shade"), "displayString", "Crimson", "label", "crimson"));
			// Colour is made visible to business spaces and excluded from archive ones, which the
			// search-filters checks for SALES and ENG then read.
			redirects(SCREEN, admin("add-space-categories", "filterGroup", group("Colour"), "spaceCategory", "business",
					"excludeSpaceCategory", "archive"));

			String screen = get("admin", SCREEN).body();
			// The screen nests Shade's group right after the delete form of its parent filter Red.
			assertTrue(Pattern.compile("colour__red \\(key \\w+\\) <form [^>]+><input [^>]+><button>delete</button></form><div class=\"filter-group\" data-key=\""
					+ group("Shade") + "\">.*value=\"Shade\"").matcher(screen).find(), screen);
			assertTrue(screen.contains("</form> crimson (key " + filter("crimson") + ")"), screen);
			assertTrue(screen.contains("value=\"" + group("Colour") + "\"><input type=\"hidden\" name=\"spaceCategory\" value=\"business\">")
					&& screen.contains("name=\"excludeSpaceCategory\" value=\"archive\">"), screen);
			assertTrue(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "SALES").body().contains("<legend>Colour</legend>"));
			assertFalse(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "ENG").body().contains("<legend>Colour</legend>"));
		} finally {
			deleteGroup("Colour");
		}
		// Deleting Colour also removed crimson, the filter of its child group Shade.
		assertNull(Filter.getFilterByLabel("crimson"));
	}

	@Test
	void filtersAndGroupsAreEditedAndDeleted() throws Exception {
		try {
			admin("add-filter-group", "displayString", "Size");
			for (String name : List.of("Small", "Large", "Huge")) {
				admin("add-filter", "filterGroup", group("Size"), "displayString", name, "label", name.toLowerCase());
			}
			// Renaming a filter replaces its label, so the old label no longer resolves.
			redirects(SCREEN, admin("save-filter", "itemKey", filter("small"), "displayString", "Tiny", "label", "tiny"));
			// The group's new name is trimmed and its new label sz prefixes its filters' labels,
			// which turns tiny into sz__tiny.
			redirects(SCREEN, admin("save-filter-group", "itemKey", group("Size"), "displayString", " Sizes ", "label", "sz"));
			assertEquals("Tiny", Filter.getFilterByLabel("sz__tiny").getDisplayName());
			assertNull(Filter.getFilterByLabel("small"));

			// One value holding two space-separated categories adds both, so only technical
			// remains after business is removed.
			admin("add-space-categories", "filterGroup", group("Sizes"), "spaceCategory", "business technical",
					"excludeSpaceCategory", "archive");
			redirects(SCREEN, admin("remove-space-category", "filterGroup", group("Sizes"), "spaceCategory", "business"));
			redirects(SCREEN, admin("remove-exclude-from-space-category", "filterGroup", group("Sizes"),
					"excludeSpaceCategory", "archive"));
			assertEquals(List.of("technical"), FilterGroup.getFilterGroupByName("Sizes").getVisibleTo());
			assertEquals(List.of(), FilterGroup.getFilterGroupByName("Sizes").getExcludeFrom());

			// With an unknown key, delete-setting falls back to the label and removes Large.
			redirects(SCREEN, admin("delete-setting", "itemKey", "none", "label", "sz__large"));
			// Keys come comma-separated and the unknown one is passed over, so Huge goes and Tiny
			// stays.
			redirects(SCREEN, admin("delete-multiple-settings", "itemKey", filter("sz__huge") + ",none"));
			assertEquals(List.of("Tiny"), FilterGroup.getFilterGroupByName("Sizes").getFilters().stream()
					.map(Filter::getDisplayName).toList());
			assertEquals(405, get("admin", ACTIONS + "delete-setting.action", "itemKey", group("Sizes")).statusCode());
			redirects(SCREEN, admin("delete-setting", "itemKey", group("Sizes")));
			assertNull(FilterGroup.getFilterGroupByName("Sizes"));
		} finally {
			// Both names are cleaned up because the rename may not have run if an assertion failed
			// first.
			deleteGroup("Size");
			deleteGroup("Sizes");
		}
	}

	@Test
	void richLinksAndDuplicateFilterNamesAreSwitchedOnAndOff() throws Exception {
		// A single-page search whose result line shows whether the type label of a rich link is
		// rendered.
		String[] search = { "cql", "title = \"Widget Design\"", "chunkSize", "5" };
		String result = ">Widget Design</a> <small>page</small><p>";
		try {
			assertTrue(get("user", ACTIONS + "autoload-search.action", search).body().contains(result));
			redirects(SCREEN, admin("edit-rich-links-settings", "disableRichLinks", "on"));
			assertTrue(get("admin", SCREEN).body().contains("name=\"disableRichLinks\" checked"));
			assertTrue(get("user", ACTIONS + "autoload-search.action", search).body().contains(">Widget Design</a><p>"));
			// Posting without the checkbox turns rich links back on.
			redirects(SCREEN, admin("edit-rich-links-settings"));
			assertFalse(get("admin", SCREEN).body().contains("name=\"disableRichLinks\" checked"));
			assertTrue(get("user", ACTIONS + "autoload-search.action", search).body().contains(result));

			// While duplicates are allowed, a second EMEA filter is accepted; once they are
			// disallowed, a third is refused.
			redirects(SCREEN, admin("enable-duplicate-filter-names"));
			assertTrue(get("admin", SCREEN).body().contains("Duplicate filter names allowed: true"));
			redirects(SCREEN, admin("add-filter", "filterGroup", group("Region"), "displayString", "EMEA", "label", "emea-two"));
			redirects(SCREEN, admin("disable-duplicate-filter-names"));
			errors(admin("add-filter", "filterGroup", group("Region"), "displayString", "EMEA", "label", "emea-three"),
					"A filter named EMEA already exists.");
		} finally {
			admin("disable-duplicate-filter-names");
			// Cleanup deletes emea-two by label, as its key was never read.
			admin("delete-setting", "label", "emea-two");
		}
		assertNull(Filter.getFilterByLabel("emea-two"));
	}

	@Test
	void invalidInputComesBackOnTheErrorResult() throws Exception {
		// A blank name and a missing one give the same message.
		errors(admin("add-filter-group", "displayString", " "), "A filter group needs a display name.");
		errors(admin("add-filter-group"), "A filter group needs a display name.");
		// Names collide without regard to case, and the message quotes the stored name Region.
		errors(admin("add-filter-group", "displayString", "region"), "A filter group named Region already exists.");
		errors(admin("add-filter-group", "displayString", "Zed", "parentLabel", "nope"), "Invalid parent filter specified: nope");
		// The failed add with an unknown parent leaves no group behind.
		assertNull(FilterGroup.getFilterGroupByName("Zed"));
		// A colon makes a label invalid.
		errors(admin("add-filter", "filterGroup", group("Region"), "displayString", "Odd", "label", "a:b"),
				"Label a:b is not a valid label name.");
		errors(admin("add-filter", "filterGroup", "none", "displayString", "Lost", "label", "lost"), "Filter lost has no filter group.");
		errors(admin("save-filter", "itemKey", filter("apac"), "displayString", "EMEA", "label", "apac"),
				"A filter named EMEA already exists.");
		// The refused rename leaves APAC unchanged.
		assertEquals("APAC", Filter.getFilterByLabel("apac").getDisplayName());
		errors(admin("save-filter", "itemKey", "none", "displayString", "Lost"), "Filter Lost not found.");
		errors(admin("delete-setting", "itemKey", "none"), "Selected setting not found.");
		errors(admin("remove-space-category", "filterGroup", "none", "spaceCategory", "business"), "Filter group not found.");
		errors(admin("remove-exclude-from-space-category", "filterGroup", group("Region")), "Space category not specified.");
		// Without a filterGroup parameter the failure surfaces as the generic server-error text.
		errors(admin("add-space-categories", "spaceCategory", "business", "excludeSpaceCategory", ""),
				"Unknown server error: FilterGroup is null");
	}

	@Test
	void plainUsersAreRefusedAndTaxonomyEditorsMayNotChangeTheSettings() throws Exception {
		// A plain user is refused each admin screen, including export.
		for (String action : List.of("configure-filters", "configure-targeted-search", "export-import", "export-settings")) {
			errors(get("user", ACTIONS + action + ".action"), REFUSED);
		}
		errors(post("user", ACTIONS + "add-filter-group.action", "displayString", "Intruder"), REFUSED);
		assertNull(FilterGroup.getFilterGroupByName("Intruder"));
		// An upload from a plain user creates no group.
		errors(upload("user", ACTIONS + "upload-settings.action", Map.of(), Map.of("t.tsv", "Intruder\n")), REFUSED);
		assertNull(FilterGroup.getFilterGroupByName("Intruder"));

		// A taxonomy editor may use the filter screen and export but not the global settings or
		// their saves.
		assertTrue(get("editor", SCREEN).body().contains("value=\"Region\""));
		assertTrue(export("editor").startsWith("Filter Group Name\t"));
		errors(get("editor", ACTIONS + "configure-targeted-search.action"), REFUSED);
		errors(post("editor", ACTIONS + "save-more-help-link.action", "moreHelpLink", "https://example.org/x"), REFUSED);
		assertFalse(get("admin", ACTIONS + "configure-targeted-search.action").body().contains("https://example.org/x"));
	}

	@Test
	void administrationLinksShowToTaxonomyEditorsOnly() throws Exception {
		String link = "<a href=\"/plugins/targeted-search/configure-filters.action\">";
		assertTrue(get("admin", "/").body().contains(link));
		assertTrue(get("editor", "/").body().contains(link));
		assertFalse(get("user", "/").body().contains("/plugins/targeted-search/"));
	}

	@Test
	void eachGlobalSettingIsSavedAndShown() throws Exception {
		// Each row holds an action, its field and the value to save.
		String[][] saves = { { "save-default-tooltip", "defaultTooltip", "Each group" },
				{ "save-all-tooltip", "allTooltip", "Every filter" }, { "save-any-tooltip", "anyTooltip", "Any filter" },
				{ "save-more-help-link", "moreHelpLink", "https://example.org/help" },
				{ "save-search-macro-parameters", "searchMacroParameters", "content-query.cql" },
				{ "save-filter-category-order", "categories", "Status, Region" },
				{ "save-cascade-permissions", "groups", "hr, confluence-users" },
				{ "save-taxonomy-permissions", "groups", "hr" } };
		try {
			for (String[] save : saves) {
				redirects(ACTIONS + "configure-targeted-search.action", admin(save[0], save[1], save[2]));
			}
			String screen = get("admin", ACTIONS + "configure-targeted-search.action").body();
			for (String[] save : saves) {
				// The settings screen echoes each saved value into its field.
				assertTrue(screen.contains("name=\"" + save[1] + "\" value=\"" + save[2] + "\""), save[0] + ": " + screen);
			}
			// The saved default tooltip becomes the title on the user's search screen.
			assertTrue(get("user", ACTIONS + "targeted-search.action", "hostSpaceKey", "ENG").body().contains("title=\"Each group\""));
			String help = "<a class=\"ts-more-help\" href=\"https://example.org/help\">More help</a>";
			assertTrue(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "ENG").body().contains(help));
			assertTrue(get("user", "/display/ENG/Search").body().contains(help));
			// After the taxonomy permission is set to hr, the editor loses the filter screen.
			errors(get("editor", SCREEN), REFUSED);
		} finally {
			// Each setting is first cleared, then the two that have non-empty defaults are
			// restored.
			for (String[] save : saves) {
				admin(save[0], save[1], "");
			}
			admin("save-search-macro-parameters", "searchMacroParameters", "targeted-search-link.search-query");
			admin("save-taxonomy-permissions", "groups", "taxonomy-editors");
		}
		// With taxonomy-editors restored, the editor gets the screen back.
		assertTrue(get("editor", SCREEN).body().contains("value=\"Region\""));
		assertFalse(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "ENG").body().contains("ts-more-help"));
	}

	@Test
	void anExportedTaxonomyImportsBackAfterItIsDeleted() throws Exception {
		String before = export("admin");
		// The Widget Type row carries the widgets label in its fifth column.
		assertTrue(before.contains("Widget Type\t\t\t\twidgets\t"), before);
		String keys = String.join(",", FilterGroup.getFilterGroups().stream().map(FilterGroup::getKey).toList());
		try {
			// Deleting every group leaves the screen with no group block.
			redirects(SCREEN, admin("delete-multiple-settings", "itemKey", keys));
			assertFalse(get("admin", SCREEN).body().contains("class=\"filter-group\""));
		} finally {
			// The import runs in finally so the taxonomy returns even when the deletion checks
			// fail.
			redirects(SCREEN, upload("admin", ACTIONS + "upload-settings.action", Map.of(), Map.of("taxonomy.tsv", before)));
		}
		// Rows are compared sorted because the export order follows the last save or read.
		assertEquals(rows(before), rows(export("admin")));
		assertTrue(get("admin", SCREEN).body().contains("value=\"Widget Type\""));
	}

	@Test
	void anImportWithErrorsLeavesTheTaxonomyAndShowsTheErrors() throws Exception {
		String before = export("editor");
		// Keeps only the header line, including its newline, so the bad rows get a valid header.
		String header = before.substring(0, before.indexOf('\n') + 1);
		// The Missing row names a group that does not exist, and the whole import is refused, so
		// the valid Fresh group is not created either.
		errors(upload("editor", ACTIONS + "upload-settings.action", Map.of(), Map.of("bad.tsv",
				header + "Fresh\nMissing\t\t\t\t\t\tLost\tlost\n")),
				"No FilterGroup found by name Missing for Filter Lost. Filter not saved.");
		assertNull(FilterGroup.getFilterGroupByName("Fresh"));
		assertEquals(rows(before), rows(export("editor")));
	}
}
