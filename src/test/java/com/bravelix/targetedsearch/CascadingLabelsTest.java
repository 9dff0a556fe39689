/*
 * Checks cascading labels, their index extractor, the events and job that reset the taxonomy
 * caches, the exported TaxonomyService and where the cascade menu item appears. Tests act as named
 * users over HTTP and also reach the host's beans directly to read or change state. The stored
 * taxonomy, content properties, data-store settings and labels are shared by all tests in the
 * class. Each test that changes them puts them back in a finally block, re-indexing or resetting
 * caches where search or a cache would otherwise keep the change. The resets helper turns a cache
 * reset into a boolean by renaming a group only in storage.
 */
package com.bravelix.targetedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.util.BravelixList;
import com.bravelix.targetedsearch.api.TaxonomyService;
import com.bravelix.targetedsearch.events.cluster.SearchCategoriesUpdatedClusterEvent;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.FilterGroup;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Cascading labels, the index extractors, events and cache upkeep, the exported TaxonomyService and
 * the cascade condition through the host.
 */
public class CascadingLabelsTest extends SiteTest {

	/**
	 * Data-store key of the stored taxonomy JSON; resets rewrites it and writes the value it read
	 * back in its finally block.
	 */
	private static final String CONFIG = "com.bravelix.targetedsearch.config";

	/** Keeps the taxonomy-saved events published on this node. */
	public static class Catcher {
		/**
		 * A CopyOnWriteArrayList keeps adds made on whichever thread delivers the event visible to
		 * the test thread.
		 */
		final List<SearchCategoriesUpdatedClusterEvent> events = new CopyOnWriteArrayList<>();

		/**
		 * Once the Catcher is registered with the publisher, this annotation routes each published
		 * event of the parameter's type here.
		 */
		@EventListener
		public void saved(SearchCategoriesUpdatedClusterEvent event) {
			events.add(event);
		}
	}

	private static Page page(String space, String title) {
		return ((PageManager) host.bean("pageManager")).getPage(space, title);
	}

	/** The titles a CQL search through autoload-search finds for a plain user. */
	private static Set<String> found(String cql) throws Exception {
		// A TreeSet drops result order and duplicates, so tests can compare the titles against
		// Set.of.
		return new TreeSet<String>(titles(get("user", ACTIONS + "autoload-search.action", "cql", cql, "chunkSize", "50").body()));
	}

	/** Polls for up to five seconds, as descendants are re-indexed in the background. */
	private static void await(Set<String> expected, String cql) throws Exception {
		// The search runs again before each 100 ms sleep, at most 50 times, so about five seconds
		// pass before giving up; the assertEquals then reports the final result.
		for (int i = 0; i < 50 && !found(cql).equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, found(cql));
	}

	/**
	 * Renames Region in the stored taxonomy behind the caches' back and runs the trigger: true when
	 * the caches then read the stored taxonomy anew.
	 */
	private static boolean resets(Runnable trigger) {
		String stored = BravelixDataStore.getString("", CONFIG);
		try {
			// Only storage changes: "Region" becomes "Zone", and the assertNull shows the caches
			// still answer from what they loaded before.
			BravelixDataStore.setString("", CONFIG, stored.replace("\"Region\"", "\"Zone\""));
			assertNull(FilterGroup.getFilterGroupByName("Zone"));
			trigger.run();
			// Zone is found only if the caches loaded the stored taxonomy again during the
			// trigger.
			return FilterGroup.getFilterGroupByName("Zone") != null;
		} finally {
			// Runs even when the trigger or an assert fails, putting the taxonomy back and
			// clearing the caches so later lookups see Region again.
			BravelixDataStore.setString("", CONFIG, stored);
			FilterGroup.resetCaches();
		}
	}

	@Test
	void aCascadedLabelReachesTheDescendantsUntilTheParentLosesIt() throws Exception {
		Page design = page("ENG", "Widget Design");
		String id = design.getIdAsString();
		AuditService audit = host.bean("auditService");
		int audited = audit.getEvents().size();
		// A plain user is refused before anything is saved, and the page still has no cascading
		// labels afterwards.
		assertTrue(post("user", ACTIONS + "cascading-labels.action", "pageId", id, "labels", "emea").body()
				.contains("You do not have sufficient permissions to change labels here."));
		// The editor is refused for a page in SALES even though spaceKey names ENG.
		assertTrue(post("editor", ACTIONS + "cascading-labels.action", "pageId", page("SALES", "Sales Home").getIdAsString(),
				"spaceKey", "ENG", "labels", "emea").body().contains("sufficient permissions"));
		assertEquals(List.of(), CascadingLabel.cascadingLabelsForPage(design));
		try {
			assertEquals("{\"success\":true}",
					post("editor", ACTIONS + "cascading-labels.action", "pageId", id, "labels", "emea apac").body());
			// The save adds exactly one audit event, read at the old count as its index, with the
			// page as affected object and the labels joined by a comma and a space.
			assertEquals(audited + 1, audit.getEvents().size());
			AuditEvent event = audit.getEvents().get(audited);
			assertEquals(id, event.affectedObjects().get(0).id());
			assertTrue(event.affectedObjects().get(0).name().contains("Widget Design"));
			assertEquals("emea, apac", event.changedValues().get(0).to());
			// Cascading labels are searchable through their own CQL field, with both = and ~.
			assertEquals(Set.of("Widget Design"), found("cascading-label = \"apac\""));
			assertEquals(Set.of("Widget Design"), found("cascading-label ~ \"apac\""));

			// label = "emea" finds the descendants too, because cascaded labels reach their index;
			// await polls because that re-index runs in the background.
			await(Set.of("Widget Design", "Gear Specs", "Spring Specs"), "label = \"emea\" and space = ENG");

			// Sending Region with no labels clears the page's own Region labels, including emea,
			// which the finally block restores. Once the page no longer carries emea, emea leaves
			// its cascading labels and the descendants' index, while apac stays.
			post("editor", ACTIONS + "select-label-field.action", "pageId", id, "filterGroupName", "Region");
			await(Set.of(), "label = \"emea\" and space = ENG");
			assertEquals(List.of("apac"), CascadingLabel.cascadingLabelsForPage(design));
			// With "in", the page is found through apac alone.
			assertEquals(Set.of("Widget Design"), found("cascading-label in (\"apac\", \"none\")"));
			assertEquals(Set.of(), found("cascading-label = \"emea\""));
			// != finds other ENG pages, such as Gear Specs, but not the page holding apac; the set
			// is the failure message.
			Set<String> others = found("cascading-label != \"apac\" and space = ENG");
			assertTrue(others.contains("Gear Specs") && !others.contains("Widget Design"), others.toString());
		} finally {
			// Restores emea as the page's Region label, empties its cascading labels and
			// re-indexes each descendant so later searches see no cascaded values.
			post("editor", ACTIONS + "select-label-field.action", "pageId", id, "filterGroupName", "Region", "labels", "emea");
			CascadingLabel.saveCascadingLabels(design, new BravelixList<String>());
			design.getDescendants().forEach(((ConfluenceIndexer) host.bean("confluenceIndexer"))::reIndex);
		}
	}

	@Test
	void theIndexerKeepsItsUserWhenAPagesCascadingLabelsCannotBeRead() {
		Page gear = page("ENG", "Gear Specs");
		ContentPropertyManager properties = host.bean("contentPropertyManager");
		Extractor2 extractor = host.bean("cascadingLabelExtractor");
		ConfluenceUser user = ((UserAccessor) host.bean("userAccessor")).getUserByName("user");
		// A text that is not a stored list makes reading the page's cascading labels fail inside
		// the extractor.
		properties.setTextProperty(gear, "cascadingLabels", "not a list");
		AuthenticatedUserThreadLocal.set(user);
		try {
			// The extractor fails, yet the user set on this thread before the call must still be
			// set after it.
			assertThrows(RuntimeException.class, () -> extractor.extractFields(gear));
			assertSame(user, AuthenticatedUserThreadLocal.get());
		} finally {
			// Clears the thread's user and removes the unreadable property so that later indexing
			// of Gear Specs works normally.
			AuthenticatedUserThreadLocal.set(null);
			properties.removeProperty(gear, "cascadingLabels");
		}
	}

	@Test
	void aConfiguredMacroParameterValueIsFoundByATextSearch() throws Exception {
		Page notes = page("ENG", "Planning Notes");
		ConfluenceIndexer indexer = host.bean("confluenceIndexer");
		// The configured list of macro parameters to index, written back in finally.
		String configured = BravelixDataStore.getString("", "searchMacroParameters");
		assertEquals(Set.of("Planning Notes"), found("siteSearch ~ \"forecast\""));
		try {
			// With only targeted-search-link.link-title configured, re-indexing drops forecast
			// from the index, so it came from a parameter in the earlier setting.
			BravelixDataStore.setString("", "searchMacroParameters", "targeted-search-link.link-title");
			indexer.reIndex(notes);
			assertEquals(Set.of(), found("siteSearch ~ \"forecast\""));
			// A bare macro name and a three-part entry go before the earlier list; the phrase is
			// found again, so those entries do not stop the rest from being read.
			BravelixDataStore.setString("", "searchMacroParameters", "targeted-search-link, a.b.c, " + configured);
			indexer.reIndex(notes);
			assertEquals(Set.of("Planning Notes"), found("siteSearch ~ \"quarterly forecast\""));
		} finally {
			// Restores the setting and re-indexes the page so its index matches that setting
			// again.
			BravelixDataStore.setString("", "searchMacroParameters", configured);
			indexer.reIndex(notes);
		}
	}

	@Test
	void spaceEventsAndSpaceLabelsResetTheTaxonomyCaches() {
		SpaceManager spaces = host.bean("spaceManager");
		LabelManager labels = host.bean("labelManager");
		Space eng = spaces.getSpace("ENG");
		Label category = new Label("cache-check", Namespace.TEAM);
		// A trigger that does nothing must not reset, which shows that each true result below
		// comes from its trigger.
		assertFalse(resets(() -> { }));
		// Saving, creating and removing a space each reset the caches.
		assertTrue(resets(() -> spaces.saveSpace(eng)));
		assertTrue(resets(() -> spaces.createSpace(new Space("TMP", "Temporary"))));
		assertTrue(resets(() -> spaces.removeSpace("TMP")));
		// Adding or removing a team label on the space description resets them too.
		assertTrue(resets(() -> labels.addLabel(eng.getDescription(), category)));
		assertTrue(resets(() -> labels.removeLabel(eng.getDescription(), category)));
	}

	@Test
	void aSavedTaxonomyResetsOtherNodesAndTheCleanerJobResetsTheCaches() {
		EventPublisher publisher = host.bean("eventPublisher");
		Catcher catcher = new Catcher();
		publisher.register(catcher);
		// Saving the taxonomy unchanged publishes exactly one SearchCategoriesUpdatedClusterEvent
		// on this node.
		FilterGroup.saveFilterGroups(FilterGroup.getFilterGroups());
		assertEquals(1, catcher.events.size());
		SearchCategoriesUpdatedClusterEvent saved = catcher.events.get(0);
		// Only the wrapped taxonomy event resets. The bare event, as the saving node publishes it,
		// does not, and neither does a wrapper around another cluster event.
		assertTrue(resets(() -> publisher.publish(new ClusterEventWrapper(this, saved))));
		assertFalse(resets(() -> publisher.publish(saved)));
		assertFalse(resets(() -> publisher.publish(new ClusterEventWrapper(this, new ClusterEvent() { }))));

		// The descriptor registers one job, the cache cleaner, and running it resets the caches.
		assertEquals(Set.of("taxonomyCacheCleaner"), host.descriptor.jobs.keySet());
		assertTrue(resets(() -> ((JobRunner) host.bean("taxonomyCacheCleaner")).runJob(new JobRunnerRequest())));
	}

	@Test
	void theExportedTaxonomyServiceAnswersGroupsAndInheritedLabels() {
		// The service is looked up by type and must be the same object as the bean of that name.
		TaxonomyService service = host.context.getBean(TaxonomyService.class);
		assertSame(service, host.bean("taxonomyService"));
		// Groups are found by key (region) or by name (Product), and the answer's text is parsed
		// as JSON; an unknown key or name gives null.
		JSONObject region = new JSONObject(service.getFiltersForGroupKey("region").toString());
		assertEquals("Region", region.getString("displayString"));
		assertEquals(3, region.getJSONArray("filters").length());
		JSONObject product = new JSONObject(service.getFiltersForGroupName("Product").toString());
		assertTrue(product.getJSONArray("filtersWithSubcategories").toString().contains("\"gears\""));
		assertNull(service.getFiltersForGroupKey("nope"));
		assertNull(service.getFiltersForGroupName("Nope"));

		Page home = page("SALES", "Sales Home");
		// Sales Home gets two cascading labels. Only gadgets reaches Marketing Plan, and a page
		// does not inherit its own cascading labels.
		CascadingLabel.saveCascadingLabels(home, new BravelixList<String>(List.of("gadgets", "no-filter")));
		try {
			assertEquals(List.of("gadgets"), service.inheritedLabelsForPage(page("SALES", "Marketing Plan")));
			assertEquals(List.of(), service.inheritedLabelsForPage(home));
		} finally {
			CascadingLabel.saveCascadingLabels(home, new BravelixList<String>());
		}
	}

	@Test
	void theCascadeItemShowsWhereTheUserMayCascade() throws Exception {
		// The item's link holds the space key and page id, with & escaped as &amp; in the page
		// HTML.
		String item = "labels-editor.action?key=ENG&amp;pageId=" + page("ENG", "Gear Specs").getIdAsString();
		// An editor sees the item on ENG, a plain user does not, and the editor does not see it on
		// Sales Home either.
		assertTrue(get("editor", "/display/ENG/Gear%20Specs").body().contains(item));
		assertFalse(get("user", "/display/ENG/Gear%20Specs").body().contains("labels-editor.action"));
		assertFalse(get("editor", "/display/SALES/Sales%20Home").body().contains("labels-editor.action"));
		// Granting cascade to groups that include confluence-users lets the plain user see the
		// item; the list is set back to empty afterwards.
		CascadingLabel.saveUserGroupsWithCascadePermission(List.of("hr", "confluence-users"));
		try {
			assertTrue(get("user", "/display/ENG/Gear%20Specs").body().contains(item));
		} finally {
			CascadingLabel.saveUserGroupsWithCascadePermission(List.of());
		}
	}
}
