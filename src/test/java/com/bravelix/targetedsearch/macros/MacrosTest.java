/*
 * Renders pages holding the plugin's macros through the host's display path and checks the html
 * each macro produces for users with different rights. page saves a fresh page whose title comes
 * from a shared counter, macro writes the storage-format markup to put in it, and show fetches the
 * page as a user. results reads the content-query lists back, and submitted carries a rendered
 * search form's fields through compose and autoload-search to the titles it finds. Seeded pages
 * such as Search, Planning Notes and Macro Gallery also hold macros and are checked as served.
 */
package com.bravelix.targetedsearch.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.SpaceManager;
import com.bravelix.targetedsearch.SiteTest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The eight macros as the host renders them in pages, from the seeded taxonomy and content.
 */
class MacrosTest extends SiteTest {

	/**
	 * Counter for page titles, static so it keeps counting across every test of the class and the
	 * titles stay distinct.
	 */
	private static int pages;

	/**
	 * A new page in the space holding the body, saved through the host's content manager.
	 */
	private static Page page(String space, String body) {
		Page page = new Page();
		page.setSpace(((SpaceManager) host.bean("spaceManager")).getSpace(space));
		// Yields MacroPage1, MacroPage2 and so on; the titles must differ because show finds the
		// page by space and title, and they hold no spaces, so the URL needs no encoding.
		page.setTitle("MacroPage" + ++pages);
		page.setBodyAsString(body);
		((ContentEntityManager) host.bean("contentEntityManager")).saveContentEntity(page);
		return page;
	}

	private static String show(String user, Page page, String... parameters) throws Exception {
		return get(user, "/display/" + page.getSpace().getKey() + "/" + page.getTitle(), parameters).body();
	}

	/**
	 * A macro in storage format with its name/value parameters.
	 */
	private static String macro(String name, String... parameters) {
		StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
		// Parameters are read in name/value pairs; a trailing name without a value is dropped by
		// the bound.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			// Values are appended as they stand, so they must already be valid element text in
			// storage format.
			macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1])
					.append("</ac:parameter>");
		}
		return macro.append("</ac:structured-macro>").toString();
	}

	/**
	 * The titles of the result lists in the page, one list per content-query.
	 */
	private static List<List<String>> results(String html) {
		List<List<String>> lists = new ArrayList<List<String>>();
		// The piece before the first list holds no results; each later piece is cut at its first
		// closing ul.
		for (String list : html.split("<ul class=\"content-query-results\">")) {
			lists.add(all("<li><a href=\"[^\"]*\">([^<]*)</a>", list.split("</ul>")[0]));
		}
		// Dropping the leading piece leaves one list per rendered ul, so a page with two lists
		// splits into three pieces and yields two; table displays use a table and are not counted.
		return lists.subList(1, lists.size());
	}

	/**
	 * The titles that the search form in the html finds for the query and fields it carries, as
	 * its script composes the CQL and loads the results.
	 */
	private static List<String> submitted(String html) throws Exception {
		List<String> fields = new ArrayList<String>();
		// Matches plain and hidden inputs only, so checkboxes, even checked ones, are not
		// submitted.
		Matcher field = Pattern.compile("<input (?:type=\"hidden\" )?name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (field.find()) {
			fields.addAll(List.of(field.group(1), field.group(2)));
		}
		// The fields go to compose in page order, with repeated names kept.
		return titles(get("user", ACTIONS + "autoload-search.action", "cql", compose(fields.toArray(new String[0])), "chunkSize", "20").body());
	}

	@Test
	void interactiveSearchOffersTheChosenGroupsOrAFlatFilterList() throws Exception {
		// Splitting at each search block gives the html before them, then one piece per macro in
		// page order.
		String[] html = show("user", page("ENG", macro("interactive-search", "show-groups", "Product", "include-filters",
				"Gears", "max", "7", "load-more-button-text", "Show more", "search-scope", "SALES")
				+ macro("interactive-search", "simple-filter-list", "EMEA,gadgets")
				+ macro("interactive-search", "hide-groups", "Region"))).split("<div class=\"ts-search\">");

		assertTrue(html[1].contains("<legend>Product</legend>"));
		assertFalse(html[1].contains("<legend>Region</legend>"));
		// include-filters pre-checks the Gears filter.
		assertTrue(html[1].contains("<label style=\"margin-left:1em\"><input type=\"checkbox\" name=\"searchFilters\" value=\"gears\" checked>Gears"));
		assertTrue(html[1].contains("data-max=\"7\""));
		assertTrue(html[1].contains(">Show more</button>"));
		// A space key as search-scope becomes a hidden spaceSearchScope field, and the host space
		// key is not sent.
		assertTrue(html[1].contains("<input type=\"hidden\" name=\"spaceSearchScope\" value=\"SALES\">"));
		assertFalse(html[1].contains("value=\"ENG\""));
		// The simple list renders no fieldsets, only checkboxes in the order given, with display
		// names mapped to labels.
		assertFalse(html[2].contains("<fieldset"));
		assertTrue(html[2].contains("value=\"emea\">EMEA</label> <label><input type=\"checkbox\" name=\"searchFilters\" value=\"gadgets\">Gadgets"));
		// hide-groups removes Region and leaves Product.
		assertTrue(html[3].contains("<legend>Product</legend>"));
		assertFalse(html[3].contains("<legend>Region</legend>"));
	}

	@Test
	void targetedSearchFieldShowsItsPlaceholderTextAndLiveResults() throws Exception {
		assertTrue(get("user", "/display/ENG/Search").body().contains("<input name=\"queryString\" placeholder=\"Search\" "
				+ "data-max-live-results=\"5\"><input type=\"hidden\" name=\"hostSpaceKey\" value=\"ENG\"></form>"));

		// A placeholder given as a message key renders the message text, and include-filters
		// becomes a hidden searchFilters field.
		String html = show("user", page("SALES", macro("targeted-search-field", "placeholder-text",
				"com.bravelix.targetedsearch.filter-results-field.placeholder.default", "include-filters", "EMEA")));
		assertTrue(html.contains("placeholder=\"Filter results\" data-max-live-results=\"15\"><input type=\"hidden\" "
				+ "name=\"hostSpaceKey\" value=\"SALES\"><input type=\"hidden\" name=\"searchFilters\" value=\"emea\">"));
	}

	@Test
	void targetedSearchLinkLeadsToTheSearchWithItsQueryFiltersAndScope() throws Exception {
		String action = "/plugins/targeted-search/targeted-search.action?queryString=";
		assertTrue(get("user", "/display/ENG/Search").body()
				.contains("<a class=\"targeted-search-link\" href=\"" + action + "&searchFilters=widgets&hostSpaceKey=ENG\">Widget pages</a>"));
		assertTrue(get("user", "/display/ENG/Planning%20Notes").body()
				.contains("href=\"" + action + "quarterly+forecast&hostSpaceKey=ENG\">Search</a>"));

		// As a button the link moves into the value and onclick, and search-pages becomes
		// contentTypes=page.
		String html = show("user", page("ENG", macro("targeted-search-link", "show-as-button", "true", "search-scope",
				"technical", "search-pages", "true", "last-modified", "LASTWEEK", "link-title", "Tech pages")));
		assertTrue(html.contains("<button type=\"button\" class=\"targeted-search-link\" value=\"" + action
				+ "&searchScope=technical&contentTypes=page&lastModified=LASTWEEK&hostSpaceKey=ENG\" onclick=\"location=this.value\">Tech pages</button>"));

		for (String scope : List.of("SALES", "business")) {
			String link = show("user", page("ENG", macro("targeted-search-link", "search-query", "pipeline", "search-scope", scope)))
					.split("class=\"targeted-search-link\" href=\"")[1].split("\"")[0];
			// A space key becomes spaceSearchScope and a category name becomes searchScope.
			assertTrue(link.contains(scope.equals("SALES") ? "&spaceSearchScope=SALES&" : "&searchScope=business&"), link);
			// The link's query is split on ampersands and equals signs into alternating names and
			// values, then the resulting form is submitted; both scopes find only EMEA Pipeline.
			assertEquals(List.of("EMEA Pipeline"), submitted(get("user", link.split("\\?")[0], link.split("\\?")[1].split("[&=]")).body()));
		}
	}

	@Test
	void labelSelectFieldOffersTheGroupsFiltersWithThePageLabelsChosen() throws Exception {
		Page page = page("ENG", macro("label-select-field", "filter-group", "@current"));
		page.getLabels().add(new Label("gears"));
		String html = show("editor", page);

		// One form per group visible in ENG, Region and Product, and none for Department.
		assertEquals(2, html.split("<form class=\"label-select-field\"").length - 1);
		assertTrue(html.contains("<input type=\"hidden\" name=\"pageId\" value=\"" + page.getId()
				+ "\"><input type=\"hidden\" name=\"filterGroupName\" value=\"Region\">"));
		assertTrue(html.contains("<input type=\"hidden\" name=\"filterGroupName\" value=\"Product\">"));
		assertFalse(html.contains("value=\"Department\""));
		// Filters whose label the page carries come checked.
		assertTrue(html.contains("value=\"gears\" checked>Gears"));
		assertTrue(html.contains("value=\"emea\">EMEA"));
		assertTrue(html.contains("<button>Save</button>"));

		// Shown to an anonymous user, the checkboxes are disabled and the Save button is gone.
		String anonymous = show("", page);
		assertTrue(anonymous.contains("value=\"emea\" disabled>EMEA"));
		assertFalse(anonymous.contains("<button>Save</button>"));
	}

	@Test
	void filterResultsFieldShowsItsPlaceholderText() throws Exception {
		assertTrue(get("user", "/display/ENG/Macro%20Gallery").body()
				.contains("<input class=\"filter-results-field\" placeholder=\"Filter results\""));
		// A placeholder given as a message key renders its text, here Search.
		assertTrue(show("user", page("ENG", macro("filter-results-field", "placeholder-text", "search.name")))
				.contains("<input class=\"filter-results-field\" placeholder=\"Search\""));
	}

	@Test
	void contentQueryShowsTheResultsOfItsQueryInThePage() throws Exception {
		List<String> seeded = results(get("user", "/display/ENG/Macro%20Gallery").body()).get(0);
		// The first list on the Macro Gallery page has three results, Widget Design third.
		assertEquals(3, seeded.size());
		assertEquals("Widget Design", seeded.get(2));

		// The result matches explicitCql, not cql, so explicitCql takes precedence.
		String html = show("user", page("ENG", macro("content-query", "cql", "label = \"gadgets\"", "explicitCql", "label = \"finance\"")
				+ macro("content-query", "cql", "space in categorySpaces('business') and label = \"emea\"")
				+ macro("content-query", "cql", "space in categorySpaces('nothing')")
				+ macro("content-query", "cql", "label = \"widgets\"", "max", "1", "display", "rich links")));
		List<List<String>> results = results(html);
		assertEquals(List.of("EMEA Pipeline"), results.get(0));
		assertEquals(List.of("EMEA Pipeline"), results.get(1));
		assertEquals(List.of(), results.get(2));
		assertEquals(List.of("design-notes.txt"), results.get(3));
		assertTrue(html.contains(">design-notes.txt</a> <small>attachment</small></li>"));
		assertFalse(html.contains("EMEA Pipeline</a> <small>"));
	}

	@Test
	void contentQuerySortsAndReversesItsResults() throws Exception {
		String cql = "label = \"widgets\"";
		List<List<String>> results = results(show("user", page("ENG", macro("content-query", "cql", cql, "sort", "title")
				+ macro("content-query", "cql", cql, "sort", "title", "reverse", "true")
				+ macro("content-query", "cql", cql, "sort", "modified", "reverse", "true"))));

		// Title order here ignores case: design-notes.txt sorts before Old Widgets and Widget
		// Design.
		assertEquals(List.of("design-notes.txt", "Old Widgets", "Widget Design"), results.get(0));
		assertEquals(List.of("Widget Design", "Old Widgets", "design-notes.txt"), results.get(1));
		// Reversed modified order puts the most recently changed page first.
		assertEquals("Widget Design", results.get(2).get(0));
	}

	@Test
	void contentQueryAfterPageLoadSearchesOnlyInPreview() throws Exception {
		// Thirty indexed pages share a word, enough to need two chunks of 25.
		for (int i = 0; i < 30; i++) {
			((ConfluenceIndexer) host.bean("confluenceIndexer")).reIndex(page("ENG", "<p>Tally sheet</p>"));
		}
		Page page = page("ENG", macro("content-query", "cql", "space in categorySpaces('technical') and label = \"gadgets\"",
				"display", "table", "queryAfterPageLoad", "true"));

		String html = show("user", page);
		// After page load the macro renders only a placeholder with the CQL, where the category
		// clause became the space list, plus a hidden more button.
		assertTrue(html.contains("<div class=\"content-query\" data-cql=\"space in (ENG) and label = &quot;gadgets&quot; "
				+ "order by  title\" data-max=\"25\" data-display=\"table\"></div><button type=\"button\" class=\"content-query-more\" hidden>"));
		assertFalse(html.contains("content-query-results"));
		// What the page's script loads: the table's chunks of 25 rows, each from the offset the last one gives.
		String cql = "siteSearch ~ \"tally\" order by title";
		String first = get("user", ACTIONS + "autoload-search.action", "cql", cql, "next", "0", "chunkSize", "25", "display", "table").body();
		// 30 hits in chunks of 25 give 25 rows and next 25 first, then 5 rows and next -1.
		assertTrue(first.contains("data-next=\"25\" data-total=\"30\">\n<table class=\"content-query-results\">"), first);
		assertEquals(25, first.split("</td></tr>").length - 1);
		String rest = get("user", ACTIONS + "autoload-search.action", "cql", cql, "next", "25", "chunkSize", "25", "display", "table").body();
		assertTrue(rest.contains("data-next=\"-1\""), rest);
		assertEquals(5, rest.split("</td></tr>").length - 1);
		String rich = get("user", ACTIONS + "autoload-search.action", "cql", cql, "chunkSize", "1", "display", "rich links",
				"displayRichLinks", "true").body();
		assertTrue(rich.contains("<ul class=\"content-query-results\">\n<li><a href=\"/display/ENG/MacroPage")
				&& rich.contains("</a> <small>page</small></li>"), rich);
		// In preview the table is rendered inline instead of waiting for the script.
		String preview = show("user", page, "preview", "true");
		assertTrue(preview.contains("<table class=\"content-query-results\">"));
		assertTrue(preview.contains(">Gadget Roadmap</a></td><td>page</td>"));
		assertTrue(preview.contains(">Release News</a></td><td>blogpost</td>"));
	}

	@Test
	void attachmentsTableListsTheAttachmentsOfItsPage() throws Exception {
		AttachmentManager attachments = host.bean("attachmentManager");
		String html = get("user", "/display/ENG/Macro%20Gallery").body();
		// Each latest attachment of Widget Design gets a checkbox row and a link in the seeded
		// table.
		for (Attachment attachment : attachments.getLatestVersionsOfAttachments(
				((PageManager) host.bean("pageManager")).getPage("ENG", "Widget Design"))) {
			assertTrue(html.contains("<input type=\"checkbox\" name=\"attachmentIds\" value=\"" + attachment.getId() + "\"></td><td><a href=\""));
			assertTrue(html.contains(">" + attachment.getFileName() + "</a></td><td>"));
		}
		assertTrue(html.contains(">design-notes.txt</a></td><td><span class=\"label\">widgets</span> </td></tr>"));

		Page page = page("ENG", macro("attachments-table"));
		Attachment own = new Attachment();
		own.setTitle("own.txt");
		own.setContainer(page);
		own.getLabels().add(new Label("roadmap"));
		// An empty body is enough, as only the name, labels and container are checked.
		attachments.saveAttachment(own, new byte[0]);
		html = show("user", page);
		assertTrue(html.contains("data-page-id=\"" + page.getId() + "\""));
		assertTrue(html.contains("value=\"" + own.getId() + "\"></td><td><a href=\"/display/ENG/" + page.getTitle()));
		assertTrue(html.contains(">own.txt</a></td><td><span class=\"label\">roadmap</span> </td></tr>"));
		// Without a containerPage the table lists only its own page's attachment.
		assertEquals(1, html.split("name=\"attachmentIds\"").length - 1);
	}

	@Test
	void uploadButtonShowsOnlyForUsersWhoMayAttach() throws Exception {
		String html = get("user", "/display/ENG/Macro%20Gallery").body();
		assertTrue(html.contains("class=\"upload-attachment-button\" method=\"post\" enctype=\"multipart/form-data\" "
				+ "action=\"/plugins/targeted-search/upload-attachments.action\"><input type=\"hidden\" name=\"pageId\" value=\""));
		assertTrue(html.contains("<input type=\"hidden\" name=\"labels\" value=\"emea\"><input type=\"file\" name=\"file\" multiple> <button>Upload</button>"));
		// An anonymous viewer gets no upload form on the same page.
		assertFalse(get("", "/display/ENG/Macro%20Gallery").body().contains("upload-attachment-button"));

		// Labels are lowercased and joined by spaces, and image-name becomes a png image on the
		// button.
		assertTrue(show("user", page("ENG", macro("upload-attachment-button", "image-name", "upload", "labels", "EMEA, roadmap")))
				.contains("name=\"labels\" value=\"emea roadmap\"><input type=\"file\" name=\"file\" multiple> <button><img src=\"upload.png\""));
	}

	@Test
	void macroErrorsShowInPlaceOfTheMacro() throws Exception {
		// Each faulty macro renders an error block tagged with its name in place of its output,
		// while the others still render.
		String html = show("admin", page("ENG", macro("content-query", "sort", "title")
				+ macro("targeted-search-link", "include-filters", "EMEA,Nope")
				+ macro("interactive-search", "show-groups", "Department", "hide-groups", "Nope")
				+ macro("content-query", "cql", "type = page", "display", "table")
				+ macro("attachments-table", "containerPage", "No Such Page")));

		assertTrue(html.contains("<div class=\"macro-error\" data-macro=\"content-query\">content-query: No query found</div>"));
		assertTrue(html.contains("targeted-search-link: Unknown filter &quot;Nope&quot; in parameter Include filters.</div>"));
		assertTrue(html.contains("interactive-search: Unknown filter group(s) for this space: Department, Nope</div>"));
		assertTrue(html.contains("content-query: The table display requires queryAfterPageLoad=true.</div>"));
		assertTrue(html.contains("attachments-table: No page or blogpost found for No Such Page</div>"));
		// The seeded ARCH page fails its label-select-field because no filter group is visible in
		// ARCH.
		assertTrue(get("admin", "/display/ARCH/Old%20Widgets").body().contains(
				"<div class=\"macro-error\" data-macro=\"label-select-field\">label-select-field: No filter groups are visible in this space.</div>"));
	}
}
