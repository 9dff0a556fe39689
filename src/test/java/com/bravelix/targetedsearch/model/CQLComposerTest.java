/*
 * Checks the CQL text that CQLComposer builds from search form settings. Each test starts from a
 * composer that holds only a query string, sets options, and may change them and call cql() again,
 * so the text is rebuilt from the current settings on every call.
 */
package com.bravelix.targetedsearch.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.core.util.BravelixList;
import com.bravelix.targetedsearch.SiteTest;

import java.util.List;

import org.junit.jupiter.api.Test;

class CQLComposerTest extends SiteTest {

	private static CQLComposer composer(String query) {
		CQLComposer composer = new CQLComposer();
		composer.setQueryString(query);
		return composer;
	}

	@Test
	void filtersAreOredWithinAGroupAndAndedAcrossGroups() {
		CQLComposer composer = composer("");
		composer.setSearchFilters(List.of("emea", "americas", "widgets"));
		String cql = composer.cql();
		// emea and americas share a filter group and widgets sits in another, so the default
		// option ORs labels within a group and ANDs the group clauses; contains() is used because
		// the order of the groups is not asserted.
		assertTrue(cql.contains("label in (\"emea\",\"americas\")"), cql);
		assertTrue(cql.contains("label in (\"widgets\")"), cql);
		assertTrue(cql.contains(") AND label in ("), cql);

		composer.setFilterOption(CQLComposer.FILTER_OPTION_ALL);
		assertEquals("label in (\"emea\") AND label in (\"americas\") AND label in (\"widgets\")", composer.cql());
		composer.setFilterOption(CQLComposer.FILTER_OPTION_ANY);
		assertEquals("label in (\"emea\",\"americas\",\"widgets\")", composer.cql());
	}

	@Test
	void excludedAndRequiredFiltersKeepOnlyKnownFilterLabels() {
		CQLComposer composer = composer("");
		composer.setExcludeFilters(List.of("gears", "unknown"));
		composer.setSearchFilters(List.of("howto"));
		composer.setConstrainToFilters(true);
		// unknown is dropped from the exclusion. With constrainToFilters, the constraint clause
		// lists only known filter labels, so howto gets its search clause alone while emea, a
		// filter, appears in both clauses.
		assertEquals("label in (\"howto\") and label not in (\"gears\")", composer.cql());
		composer.setSearchFilters(List.of("emea"));
		assertEquals("label in (\"emea\") and label in (\"emea\") and label not in (\"gears\")", composer.cql());
	}

	@Test
	void spacesCategoriesTypesDatesAndContributors() {
		CQLComposer composer = composer("");
		composer.setSearchScope(List.of("Business"));
		composer.setSpaceSearchScope(List.of("ENG", " "));
		composer.setContentTypes(List.of("page", "", "blogpost"));
		composer.setLastModified("LASTWEEK");
		composer.setContributors(new BravelixList<String>(List.of("admin", "user")));
		// Blank space keys and content types are dropped, the category is lowercased, types stay
		// unquoted, and each contributor gets its own clause joined by OR.
		assertEquals("type in (page,blogpost) and (space.category in (\"business\") OR space.key in (\"ENG\"))"
				+ " and lastmodified >= now('-1w') and (contributor in (\"admin\") OR contributor in (\"user\"))",
				composer.cql());
		composer.setLastModified("YESTERYEAR");
		assertTrue(!composer.cql().contains("lastmodified"));
		// The keys are sorted in reverse only to fix their order, so business resolves to SALES
		// and HR.
		assertEquals(List.of("SALES", "HR"), new CQLComposer() {
			{
				setSearchScope(List.of("business"));
			}
		}.getCombinedSpaceKeys().stream().sorted((a, b) -> b.compareTo(a)).toList());
	}

	@Test
	void queryTextIsEncodedBetweenMarkers() {
		CQLComposer composer = composer(" don't [x] ");
		composer.setWildcardSearch(true);
		// The query is trimmed and form-URL-encoded, so the inner space becomes + and the
		// apostrophe and brackets become escapes; wildcard search adds * inside the closing
		// marker.
		assertEquals("siteSearch~!!QUOTE!!SYMBOL!!don%27t+%5Bx%5D*!!QUOTE!!SYMBOL!!", composer.cql());
		composer.setWildcardSearch(false);
		composer.setSearchPageTitles(true);
		assertEquals("title~!!QUOTE!!SYMBOL!!don%27t+%5Bx%5D!!QUOTE!!SYMBOL!!", composer.cql());
	}

	@Test
	void anEmptyFormMatchesAllContentInTheGivenOrder() {
		CQLComposer composer = composer(" ");
		composer.setSortBy("order by title");
		// A blank query with nothing else set gives a clause that matches all content created up
		// to a day ahead, and the sort text follows after a space.
		assertEquals("created <= now('+1d') order by title", composer.cql());
	}
}
