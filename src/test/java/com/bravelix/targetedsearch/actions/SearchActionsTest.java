/*
 * Drives the search actions over HTTP against the seeded site and checks what they render for
 * different users. compose builds CQL from form-field pairs, search runs that CQL through
 * autoload-search in 20-row chunks, and found chains the two so most assertions compare result
 * titles. The screen actions render the filter groups a host space may see, and the groups helper
 * reads them back from the legends. Expected titles follow from the seeded content, its labels,
 * dates and space permissions, and from which user asks.
 */
package com.bravelix.targetedsearch.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.targetedsearch.SiteTest;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The search actions through the host's dispatch: compose the CQL, run it chunk by chunk, and the
 * search screens of a host space.
 */
class SearchActionsTest extends SiteTest {

	/**
	 * Form fields as name/value pairs, with repeated names as a browser posts them; emea and
	 * americas belong to one group and widgets to another, so compose ORs the first two and ANDs
	 * the third.
	 */
	private static final String[] GROUPED_FORM = { "queryString", "widget", "searchFilters", "emea",
			"searchFilters", "americas", "searchFilters", "widgets" };

	/**
	 * Returns the raw response so callers can read both the html and the data-next and data-total
	 * attributes it carries.
	 */
	private static HttpResponse<String> search(String user, String cql, String... more) throws Exception {
		// The host binds the first value of a parameter, so the given ones come before the defaults.
		List<String> parameters = new ArrayList<String>(List.of(more));
		// With more = chunkSize, 2 the list becomes chunkSize 2, cql, the cql, chunkSize 20, so
		// the 2 is the value the action reads.
		parameters.addAll(List.of("cql", cql, "chunkSize", "20"));
		return get(user, ACTIONS + "autoload-search.action", parameters.toArray(new String[0]));
	}

	/**
	 * Titles found for the form as the given user, which lets permission-dependent results be
	 * compared per user.
	 */
	private static List<String> found(String user, String... form) throws Exception {
		return titles(search(user, compose(form)).body());
	}

	/**
	 * Group names in the order the screen lists them, taken from each fieldset legend.
	 */
	private static List<String> groups(String html) {
		return all("<legend>([^<]*)</legend>", html);
	}

	@Test
	void composeCqlOrsTheFiltersOfOneGroupAndAndsTheGroups() throws Exception {
		List<String> form = new ArrayList<String>(List.of(GROUPED_FORM));
		// A trailing empty searchFilters value must add no clause, so the expected CQL has exactly
		// two label clauses.
		form.addAll(List.of("searchFilters", ""));
		assertEquals("siteSearch~!!QUOTE!!SYMBOL!!widget!!QUOTE!!SYMBOL!! and label in (\"emea\",\"americas\")"
				+ " AND label in (\"widgets\")", compose(form.toArray(new String[0])));
		// compose-cql answers a GET with 405, so it only serves the composing through another
		// method.
		assertEquals(405, get("user", ACTIONS + "compose-cql.action", GROUPED_FORM).statusCode());
	}

	@Test
	void autoloadSearchListsExactlyTheMatchingContentWithNextAndTotal() throws Exception {
		String html = search("user", compose(GROUPED_FORM), "queryString", "widget").body();
		// Only Widget Design carries the query word and filters from both groups; with one hit the
		// chunk is the last, marked by data-next -1.
		assertEquals(List.of("Widget Design"), titles(html));
		assertTrue(html.contains("data-next=\"-1\" data-total=\"1\""), html);
		assertTrue(html.contains("<a href=\"/display/ENG/Widget+Design\">"), html);
		assertTrue(html.contains("the <strong class=\"search-highlight\">widget</strong> assembly"), html);

		// No match still renders a result block: an empty list, next -1 and total 0.
		html = search("user", compose("queryString", "zebra", "searchFilters", "widgets")).body();
		assertEquals(List.of(), titles(html));
		assertTrue(html.contains("data-next=\"-1\" data-total=\"0\""), html);
	}

	@Test
	void chunksFollowTheNextOffsetAndUnreadableCqlGivesTheErrorResult() throws Exception {
		String cql = compose("searchFilters", "widgets");
		// Three pages carry the widgets label; a chunk size of 2 returns the first two and points
		// the next request at offset 2.
		String first = search("user", cql, "chunkSize", "2").body();
		assertEquals(List.of("Widget Design", "design-notes.txt"), titles(first));
		assertTrue(first.contains("data-next=\"2\" data-total=\"3\""), first);
		// Asking from offset 2 returns the one remaining title, and next falls back to -1 while
		// the total stays 3.
		String last = search("user", cql, "chunkSize", "2", "next", "2").body();
		assertEquals(List.of("Old Widgets"), titles(last));
		assertTrue(last.contains("data-next=\"-1\" data-total=\"3\""), last);

		// CQL that does not parse renders the error list with no titles.
		String error = search("user", "label in (").body();
		assertTrue(error.contains("<ul class=\"errors\">") && titles(error).isEmpty(), error);
		// autoload-search refuses a POST with 405, so the page script has to load its chunks with
		// GET.
		assertEquals(405, post("user", ACTIONS + "autoload-search.action", "cql", cql).statusCode());
	}

	@Test
	void composedClausesFindExactlyTheirContent() throws Exception {
		// space.category, type, and the space's view permission
		assertEquals(List.of("Sales Home", "EMEA Pipeline", "Marketing Plan"),
				found("user", "searchScope", "business", "contentTypes", "page"));
		// The admin also sees Salaries, which lies in a space the plain user cannot view.
		assertEquals(List.of("Sales Home", "EMEA Pipeline", "Marketing Plan", "Salaries"),
				found("admin", "searchScope", "business", "contentTypes", "page"));
		// lastmodified >= now('-1w'): Gadget Roadmap was last changed 40 days ago
		assertEquals(List.of("Gadget Roadmap", "Release News"), found("user", "searchFilters", "gadgets"));
		// LASTWEEK adds the date clause, which drops Gadget Roadmap and keeps Release News.
		assertEquals(List.of("Release News"), found("user", "searchFilters", "gadgets", "lastModified", "LASTWEEK"));
		// contributor, type and sort
		assertEquals(List.of("Gear Specs", "Release News", "Widget Design"),
				found("user", "contributor", "editor", "sortBy", "order by title"));
		assertEquals(List.of("Release News"), found("user", "contributor", "editor", "contentTypes", "blogpost"));
		// query text between the markers: words, encoded characters, wildcard, titles only
		assertEquals(List.of("Spring Specs"), found("user", "queryString", "tables & tension"));
		// Without the wildcard flag a word prefix matches nothing; with it, gea finds Gear Specs.
		assertEquals(List.of(), found("user", "queryString", "gea"));
		assertEquals(List.of("Gear Specs"), found("user", "queryString", "gea", "wildcard", "true"));
		assertEquals(List.of("Planning Notes", "Search"), found("user", "queryString", "search"));
		// searchPageTitles limits the match to titles, so Planning Notes, which finds search
		// elsewhere, drops out.
		assertEquals(List.of("Search"), found("user", "queryString", "search", "searchPageTitles", "true"));
	}

	@Test
	void theSearchScreensShowTheGroupsVisibleInTheHostSpace() throws Exception {
		// ENG sees only the Product and Region groups, while SALES also sees Department and
		// Status.
		String eng = get("user", ACTIONS + "targeted-search.action", "hostSpaceKey", "ENG").body();
		assertEquals(List.of("Product", "Region"), groups(eng));
		assertTrue(eng.contains("value=\"gears\">Gears"), eng);
		assertEquals(List.of("Department", "Product", "Region", "Status"),
				groups(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "SALES").body()));
		assertEquals(List.of("Product", "Region"),
				groups(get("user", ACTIONS + "search-panel.action", "hostSpaceKey", "ENG").body()));
		String mobile = get("user", ACTIONS + "mobile-search-panel.action", "queryString", "gear").body();
		// The mobile panel echoes the submitted query into its input and submits its form from
		// script.
		assertTrue(mobile.contains("<input name=\"queryString\" value=\"gear\"") && mobile.contains("f.requestSubmit()"), mobile);
	}

	@Test
	void shownAndHiddenGroupsDateRangesSpaceCategoriesAndTooltips() throws Exception {
		// Department is both shown and hidden and is left out, and the shown groups keep the
		// screen's own order, not the order in which they were requested.
		assertEquals(List.of("Region", "Status"), groups(get("user", ACTIONS + "search-panel.action", "hostSpaceKey", "SALES",
				"shownFilterGroups", "Status", "shownFilterGroups", "Region", "shownFilterGroups", "Department",
				"hiddenFilterGroups", "Department").body()));
		// Status is not visible in ENG, so asking to show it leaves only Region.
		assertEquals(List.of("Region"), groups(get("user", ACTIONS + "targeted-search.action", "hostSpaceKey", "ENG",
				"shownFilterGroups", "Status", "shownFilterGroups", "Region").body()));
		// The ARCH space sees no filter group at all.
		assertEquals(List.of(), groups(get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "ARCH").body()));

		String form = get("user", ACTIONS + "targeted-search.action", "hostSpaceKey", "ENG", "lastModified", "LASTWEEK",
				"searchFilters", "emea").body();
		// Only options before the sortBy field are taken, so these are exactly the date choices,
		// an empty value first.
		assertEquals(List.of("", "LASTDAY", "LASTTWODAYS", "LASTWEEK", "LASTMONTH", "LASTSIXMONTHS", "LASTYEAR", "LASTTWOYEARS"),
				all("<option value=\"(\\w*)\"[^>]*>[^<]*</option>", form.substring(0, form.indexOf("name=\"sortBy\""))));
		// Submitted values come back preselected: the date option is selected and the emea
		// checkbox checked.
		assertTrue(form.contains("<option value=\"LASTWEEK\" selected>") && form.contains("value=\"emea\" checked"), form);
		assertTrue(form.contains("title=\"Find content with at least one selected filter of each group.\"")
				&& form.contains("title=\"Find content with every selected filter.\"")
				&& form.contains("title=\"Find content with any selected filter.\""), form);
		// The targeted-search screen offers no category scope for ENG, whereas search-filters
		// lists the three space categories.
		assertFalse(form.contains("name=\"searchScope\""), form);
		assertEquals(List.of("archive", "technical", "business"), all("name=\"searchScope\" value=\"(\\w+)\"",
				get("user", ACTIONS + "search-filters.action", "hostSpaceKey", "ENG").body()));
	}
}
