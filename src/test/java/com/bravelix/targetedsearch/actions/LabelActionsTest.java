/*
 * Tests the folksonomy, label replacement, labels editor, basic information and label-choosing
 * actions, posted or fetched as named users through the host. Results are checked both in each
 * action's answer, mostly JSON with success or error, and directly in the host's beans and the
 * Folksonomy and CascadingLabel models. Every test in the class shares the one host and its
 * content. Tests that change labels, the folksonomy, cascading labels or the stored taxonomy
 * therefore put them back in finally blocks.
 */
package com.bravelix.targetedsearch.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.util.BravelixList;
import com.bravelix.targetedsearch.SiteTest;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The folksonomy and label actions through the host's dispatch.
 */
class LabelActionsTest extends SiteTest {

	/**
	 * Data-store key of the stored taxonomy, saved before promotion and written back afterwards.
	 */
	private static final String CONFIG = "com.bravelix.targetedsearch.config";
	/**
	 * The refusal text of the folksonomy and replace actions; the label-changing actions on a page
	 * answer with a different message.
	 */
	private static final String REFUSED = "You do not have sufficient permissions to perform this action.";

	private static Page page(String space, String title) {
		return ((PageManager) host.bean("pageManager")).getPage(space, title);
	}

	private static String id(String space, String title) {
		return page(space, title).getIdAsString();
	}

	private static JSONObject json(String body) {
		return new JSONObject(body);
	}

	/**
	 * Scans every content entity, pages and attachments alike, and keeps the titles of those
	 * carrying the label; an attachment's title is its file name.
	 */
	private static Set<String> labelled(String label) {
		Set<String> titles = new TreeSet<String>();
		for (ContentEntityObject entity : ((ContentEntityManager) host.bean("contentEntityManager")).getAll()) {
			if (entity.getLabels().contains(new Label(label))) {
				titles.add(entity.getTitle());
			}
		}
		return titles;
	}

	/**
	 * The page's label names, sorted so they compare with Set.of.
	 */
	private static Set<String> labels(Page page) {
		Set<String> names = new TreeSet<String>();
		page.getLabels().forEach(label -> names.add(label.getName()));
		return names;
	}

	@Test
	void folksonomyScreenListsAndIgnoresLabelsForTaxonomyEditors() throws Exception {
		// Admin and editor both see the folksonomy screen with its labels and the group choice,
		// while the plain user is refused both the screen and ignoring.
		String screen = get("admin", ACTIONS + "manage-folksonomy.action").body();
		assertTrue(screen.contains("<td>howto</td>") && screen.contains("<td>roadmap</td>"), screen);
		assertTrue(screen.contains("<option value=\"region\">Region</option>"), screen);
		assertTrue(get("editor", ACTIONS + "manage-folksonomy.action").body().contains("<td>howto</td>"));
		assertTrue(get("user", ACTIONS + "manage-folksonomy.action").body().contains(REFUSED));
		assertTrue(post("user", ACTIONS + "ignore-label.action", "label", "howto").body().contains(REFUSED));

		// Adds the label first so ignoring it has something to remove; a second ignore then finds
		// it gone and answers an error.
		Folksonomy.addLabel("ignore-me");
		assertTrue(json(post("admin", ACTIONS + "ignore-label.action", "label", "ignore-me").body()).getBoolean("success"));
		assertFalse(Folksonomy.isOnList("ignore-me"));
		assertEquals("Label ignore-me is not in the folksonomy.",
				json(post("admin", ACTIONS + "ignore-label.action", "label", "ignore-me").body()).getString("error"));
	}

	@Test
	void aLabelAddedWhileEditingIsPromotedAndThenReadsAsAFilter() throws Exception {
		String stored = BravelixDataStore.getString("", CONFIG);
		String gear = id("ENG", "Gear Specs");
		try {
			// The label is sent with spaces and a capital, and the screen lists it as torque.
			assertTrue(json(post("editor", ACTIONS + "add-folksonomy.action", "pageId", gear, "label", " Torque ").body())
					.getBoolean("success"));
			assertTrue(get("admin", ACTIONS + "manage-folksonomy.action").body().contains("<td>torque</td>"));
			// Promoting needs the label in the folksonomy and a known group key, and the plain
			// user is refused.
			assertEquals("Label nothing is not in the folksonomy.", json(post("admin", ACTIONS + "promote-folksonomy.action",
					"label", "nothing", "filterGroupKey", "product", "filterName", "Nothing").body()).getString("error"));
			assertTrue(json(post("admin", ACTIONS + "promote-folksonomy.action", "label", "torque", "filterGroupKey",
					"nope", "filterName", "Torque").body()).getString("error").contains("<li>Filter torque has no filter group.</li>"));
			assertTrue(post("user", ACTIONS + "promote-folksonomy.action", "label", "torque", "filterGroupKey", "product",
					"filterName", "Torque").body().contains(REFUSED));

			// After promotion torque leaves the folksonomy, and the basic information of Gear
			// Specs names Torque as a display string.
			assertTrue(json(post("admin", ACTIONS + "promote-folksonomy.action", "label", "torque", "filterGroupKey", "product",
					"filterName", "Torque").body()).getBoolean("success"));
			assertFalse(Folksonomy.isOnList("torque"));
			assertTrue(get("user", ACTIONS + "basic-information.action", "pageId", gear).body()
					.contains("\"displayString\":\"Torque\""));
		} finally {
			// Restores the taxonomy, clears the caches that loaded it and removes torque from the
			// folksonomy.
			BravelixDataStore.setString("", CONFIG, stored);
			FilterGroup.resetCaches();
			Folksonomy.delete("torque");
		}
	}

	@Test
	void addingToTheFolksonomyNeedsEditPermissionAndALabelNotOnThePage() throws Exception {
		String error = "You do not have sufficient permissions to change labels here.";
		// Anonymous, a page the user cannot edit and an unknown page all get the same refusal.
		assertTrue(post("anonymous", ACTIONS + "add-folksonomy.action", "pageId", id("ENG", "Gear Specs"), "label", "x1")
				.body().contains(error));
		assertTrue(post("user", ACTIONS + "add-folksonomy.action", "pageId", id("HR", "Salaries"), "label", "x1")
				.body().contains(error));
		assertTrue(post("user", ACTIONS + "add-folksonomy.action", "pageId", "999999", "label", "x1").body().contains(error));
		// A label the page already has is refused, and no refused label reached the folksonomy.
		assertEquals("The page already has label gears.", json(post("user", ACTIONS + "add-folksonomy.action",
				"pageId", id("ENG", "Gear Specs"), "label", "gears").body()).getString("error"));
		assertFalse(Folksonomy.isOnList("x1"));
	}

	@Test
	void replacingALabelChangesExactlyThePagesAndAttachmentsThatHadIt() throws Exception {
		Set<String> had = labelled("widgets");
		// The host starts with widgets on two pages and one attachment.
		assertEquals(Set.of("Widget Design", "Old Widgets", "design-notes.txt"), had);
		try {
			// Only an admin may replace labels; the editor is refused.
			assertTrue(post("editor", ACTIONS + "replace-labels.action", "oldLabels", "widgets", "newLabels", "gizmo")
					.body().contains(REFUSED));
			// Widgets is read as widgets, and a comma list of new labels puts each one on every
			// item that had the old label; the new labels also join the folksonomy.
			assertTrue(json(post("admin", ACTIONS + "replace-labels.action", "oldLabels", "Widgets", "newLabels",
					"gizmo, sprocket").body()).getBoolean("success"));
			assertEquals(Set.of(), labelled("widgets"));
			assertEquals(had, labelled("gizmo"));
			assertEquals(had, labelled("sprocket"));
			assertTrue(Folksonomy.isOnList("gizmo") && Folksonomy.isOnList("sprocket"));

			// Space-separated old labels and a spaceKey limit the change to ARCH, so only Old
			// Widgets gets widgets back and loses gizmo.
			post("admin", ACTIONS + "replace-labels.action", "oldLabels", "gizmo sprocket", "newLabels", "widgets",
					"spaceKey", "ARCH");
			assertEquals(Set.of("Old Widgets"), labelled("widgets"));
			assertEquals(Set.of("Widget Design", "design-notes.txt"), labelled("gizmo"));
		} finally {
			// Replacing in all spaces puts widgets back everywhere, which is checked after the
			// finally block.
			post("admin", ACTIONS + "replace-labels.action", "oldLabels", "gizmo sprocket", "newLabels", "widgets");
			Folksonomy.delete("gizmo");
			Folksonomy.delete("sprocket");
		}
		assertEquals(had, labelled("widgets"));
	}

	@Test
	void replacingALabelReachesItemsBeyondTheFirstChunkOfAHundred() throws Exception {
		ContentEntityManager content = host.bean("contentEntityManager");
		LabelManager labels = host.bean("labelManager");
		// 150 pages, more than one chunk of a hundred, each carrying bulk-old.
		for (int i = 0; i < 150; i++) {
			Page page = new Page();
			page.setSpace(((SpaceManager) host.bean("spaceManager")).getSpace("ARCH"));
			page.setTitle("Bulk " + i);
			content.saveContentEntity(page);
			labels.addLabel(page, new Label("bulk-old"));
		}
		try {
			post("admin", ACTIONS + "replace-labels.action", "oldLabels", "bulk-old", "newLabels", "bulk-new");
			assertEquals(Set.of(), labelled("bulk-old"));
			// All 150 carry bulk-new, including the 50 past the first chunk.
			assertEquals(150, labelled("bulk-new").size());
		} finally {
			Folksonomy.delete("bulk-new");
		}
	}

	@Test
	void labelsEditorOffersTheFolksonomyButNoFilterGroupsWhenUnlicensed() throws Exception {
		// Unlicensed, the editor shows a notice and the folksonomy labels but no filterGroupName
		// field.
		String editor = get("editor", ACTIONS + "labels-editor.action", "key", "ENG", "pageId", id("ENG", "Gear Specs")).body();
		assertTrue(editor.contains("Targeted Search is not licensed: filter labels cannot be set."), editor);
		assertTrue(editor.contains("Folksonomy: howto roadmap"), editor);
		assertFalse(editor.contains("filterGroupName"), editor);
		// Without pageId, or without key, the editor answers the null-parameter error.
		assertTrue(get("editor", ACTIONS + "labels-editor.action", "key", "ENG").body()
				.contains("spaceKey and/or pageId is null"));
		assertTrue(get("editor", ACTIONS + "labels-editor.action", "pageId", id("ENG", "Gear Specs")).body()
				.contains("spaceKey and/or pageId is null"));
	}

	@Test
	void basicInformationAnswersGroupsFolksonomyAndCascadingLabels() throws Exception {
		Page home = page("SALES", "Sales Home");
		// Sales Home cascades gadgets and no-filter; its child EMEA Pipeline inherits only
		// gadgets, shown by its display string.
		CascadingLabel.saveCascadingLabels(home, new BravelixList<String>(List.of("gadgets", "no-filter")));
		try {
			JSONObject child = json(get("user", ACTIONS + "basic-information.action", "pageId", id("SALES", "EMEA Pipeline"))
					.body());
			List<String> groups = new BravelixList<String>();
			child.getJSONArray("filterGroups").forEach(group -> groups.add(((JSONObject) group).getString("displayString")));
			assertEquals(List.of("Department", "Product", "Region", "Status"), groups);
			assertEquals(List.of("howto", "roadmap"), child.getJSONArray("folksonomy").toList());
			assertEquals(1, child.getJSONArray("inheritedLabels").length());
			assertEquals("Gadgets", child.getJSONArray("inheritedLabels").getJSONObject(0).getString("displayString"));
			// The child has no cascading labels of its own, and the plain user may not cascade
			// there.
			assertEquals(0, child.getJSONArray("cascadingLabels").length());
			assertFalse(child.getBoolean("canCascade"));

			// For the parent, both labels are its own cascading labels, nothing is inherited, and
			// the admin may cascade.
			JSONObject parent = json(get("admin", ACTIONS + "basic-information.action", "pageId", home.getIdAsString()).body());
			assertEquals(Set.of("gadgets", "no-filter"), new TreeSet<Object>(parent.getJSONArray("cascadingLabels").toList()));
			assertEquals(0, parent.getJSONArray("inheritedLabels").length());
			assertTrue(parent.getBoolean("canCascade"));
		} finally {
			CascadingLabel.saveCascadingLabels(home, new BravelixList<String>());
		}
	}

	@Test
	void choosingLabelsFromAGroupSetsThemWithParentsAndDropsTheRest() throws Exception {
		Page spring = page("ENG", "Spring Specs");
		assertEquals(Set.of("apac", "springs"), labels(spring));
		try {
			// labels is repeated once per chosen label.
			assertTrue(json(post("editor", ACTIONS + "select-label-field.action", "pageId", spring.getIdAsString(),
					"filterGroupName", "Product", "labels", "gears", "labels", "gadgets").body()).getBoolean("success"));
			// springs is dropped, apac of another group stays, and widgets comes in as a parent
			// though it was not picked.
			assertEquals(Set.of("apac", "gadgets", "gears", "widgets"), labels(spring));
			// An unknown group is refused, and both label actions answer 405 to a GET.
			assertTrue(post("editor", ACTIONS + "select-label-field.action", "pageId", spring.getIdAsString(),
					"filterGroupName", "Nope").body().contains("Filter group Nope is not available"));
			assertEquals(405, get("editor", ACTIONS + "select-label-field.action", "pageId", spring.getIdAsString(),
					"filterGroupName", "Product").statusCode());
			assertEquals(405, get("editor", ACTIONS + "set-space-category.action", "pageId", spring.getIdAsString(),
					"filterGroupName", "Region").statusCode());
		} finally {
			// Puts back the labels Spring Specs started with.
			LabelManager labels = host.bean("labelManager");
			List.of("gadgets", "gears", "widgets").forEach(name -> labels.removeLabel(spring, new Label(name)));
			labels.addLabel(spring, new Label("springs"));
		}
	}

	@Test
	void spaceCategoriesAreChosenBySpaceAdministratorsOnly() throws Exception {
		String page = id("ENG", "Gear Specs");
		List<Label> categories = ((SpaceManager) host.bean("spaceManager")).getSpace("ENG").getDescription().getLabels();
		// A plain user gets the group-not-available answer, and the space keeps only its team
		// category technical.
		assertTrue(post("user", ACTIONS + "set-space-category.action", "pageId", page, "filterGroupName", "Region",
				"labels", "emea").body().contains("Filter group Region is not available"));
		assertEquals(List.of(new Label("technical", Namespace.TEAM)), categories);
		try {
			// The editor adds emea and apac as space categories beside technical.
			post("editor", ACTIONS + "set-space-category.action", "pageId", page, "filterGroupName", "Region", "labels", "emea",
					"labels", "apac");
			assertEquals(Set.of("technical", "emea", "apac"), Set.copyOf(categories.stream().map(Label::getName).toList()));
			// Posting apac alone removes emea but keeps technical, in that order.
			post("editor", ACTIONS + "set-space-category.action", "pageId", page, "filterGroupName", "Region", "labels", "apac");
			assertEquals(List.of("technical", "apac"), categories.stream().map(Label::getName).toList());
		} finally {
			// Posting no labels clears the Region categories, leaving technical as at the start.
			post("editor", ACTIONS + "set-space-category.action", "pageId", page, "filterGroupName", "Region");
		}
		assertEquals(List.of(new Label("technical", Namespace.TEAM)), categories);
	}
}
