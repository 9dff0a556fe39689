/*
 * Renders the content query macro. It requires a CQL or explicit CQL parameter, then builds a
 * macro context holding Velocity variables for filter groups, sort order, display mode and result
 * size. Every categorySpaces(...) clause is rewritten into a concrete space list before the query
 * is stored. When results are not deferred until after page load, or when rendering a preview, it
 * runs the first chunk of the search on the server. execute calls validateQuery, the superclass
 * execute, initializeMacroContext and finishInitializing in that order. The injected CQL search
 * service is the only instance state and is handed to every searcher.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.PagingCQLSearcher;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentQueryMacro extends AbstractFacetAwareMacro {
	public static final String TEMPLATE_NAME = "targeted-search/templates/content-query.vm";
	protected static final String CQL_PARAM = "cql";
	protected static final String EXPLICIT_CQL_PARAM = "explicitCql";
	protected static final String QUERY_AFTER_PAGE_LOAD_PARAM = "queryAfterPageLoad";
	protected static final String MAX_PARAM = "max";
	protected static final String SORT_PARAM = "sort";
	protected static final String REVERSE_PARAM = "reverse";
	protected static final String DISPLAY_PARAM = "display";
	protected static final String DISPLAY_RICH_LINK_PARAM = "displayRichLinks";
	protected static final String FILTER_GROUP_NAMES_PARAM = "filterGroupNames";

	protected static final String RESULTS_KEY = "results";
	protected static final String ORDER_BY_KEY = "orderBy";
	protected static final String QUERY_KEY = "query";
	protected static final String FILTER_GROUPS_KEY = "filterGroups";
	protected static final String FILTER_GROUP_CLASSES_KEY = "filterGroupClasses";
	protected static final String FILTERS_BY_FILTER_GROUP_NAME_KEY = "filtersByFilterGroupName";

	protected static final String DISPLAY_OPTION_LIST = "list";
	protected static final String DISPLAY_OPTION_RICH_LINKS = "rich links";
	protected static final String DISPLAY_OPTION_TABLE = "table";
	protected static final String DISPLAY_TABLE = "displayTable";

	/**
	 * Both suffixes keep a leading space because they are appended directly after other text when
	 * the order-by clause is built.
	 */
	protected static final String DESCENDING = " desc";
	protected static final String TITLE = " title";

	/**
	 * Set once by the constructor and passed to each PagingCQLSearcher created in fireSearch.
	 */
	protected CQLSearchService searchService;

	@Inject
	public ContentQueryMacro(
			@ComponentImport CQLSearchService searchService) {
		super();
		this.searchService = searchService;
	}

	// MACRO EXECUTION

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		String cql = (String) parameters.get(CQL_PARAM);
		String explicitCql = (String) parameters.get(EXPLICIT_CQL_PARAM);

		// Runs before any context is built, so a macro with neither parameter set fails at once
		// with "No query found".
		validateQuery(cql, explicitCql);

		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = initializeMacroContext(parameters, body, conversionContext);

		// The explicit query wins when both are set: with cql "type = page" and explicitCql "label
		// = x", the query used is "label = x".
		String query = BravelixString.isSet(explicitCql) ? explicitCql : cql;
		finishInitializing(macroContext, query);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	// SEARCH

	protected void finishInitializing(BravelixMacroContext macroContext, String query)
			throws MacroExecutionException {
		// Required on every render, whatever display mode is chosen.
		getPageBuilderService().assembler().resources().
				requireWebResource("confluence.macros.advanced:content-by-label-resources");

		// Figure out display. Table requires queryAfterPageLoad
		if (macroContext.stringValue(DISPLAY_PARAM).equals(DISPLAY_OPTION_TABLE)
				&& !macroContext.booleanValue(QUERY_AFTER_PAGE_LOAD_PARAM)) {
			throw new MacroExecutionException(Confluence.getText(
					"com.bravelix.targetedsearch.content-query.table.display.requires.query.after.page.load"));
		}

		// If display is set, then the deprecated displayRichLinks parameter
		// is ignored
		String display = macroContext.stringValue(DISPLAY_PARAM);
		// Forcing the deprecated flag to false here means only the display value decides rich
		// links. The branch below sets it back to true when display is "rich links".
		if (BravelixString.isSet(display)) {
			macroContext.velocityContextAdd(DISPLAY_RICH_LINK_PARAM, false);
		}

		// check for deprecated displayRichLinks parameter
		if (!BravelixString.isSet(display) && macroContext.booleanValue(DISPLAY_RICH_LINK_PARAM)) {
			display = DISPLAY_OPTION_RICH_LINKS;
		}

		// An empty display matches neither branch below, so neither the rich-link nor the table
		// variable is set to true.
		boolean isTable = display.equals(DISPLAY_OPTION_TABLE);

		// Set display type
		if (display.equals(DISPLAY_OPTION_RICH_LINKS)) {
			macroContext.velocityContextAdd(DISPLAY_RICH_LINK_PARAM, true);
		} else if (isTable) {
			macroContext.velocityContextAdd(DISPLAY_TABLE, true);
		}

		// Table uses a fixed chunk of 25 rows, to support paging.
		// Otherwise display has max if set explicitly. Default if not set is
		// 15.
		int chunkSize = isTable ? 25 : macroContext.integerValue(MAX_PARAM, 15);
		macroContext.velocityContextAdd(MAX_PARAM, chunkSize);

		// Expand query macros
		query = expandCategorySpacesExtensions(query);
		macroContext.velocityContextAdd(QUERY_KEY, query);

		// Add orderBy parameter
		query += getOrderBy(macroContext);

		// A preview always searches on the server, even when queryAfterPageLoad is set.
		if (!macroContext.booleanValue(QUERY_AFTER_PAGE_LOAD_PARAM)
				|| macroContext.isPreviewContext()) {
			fireSearch(macroContext, query, chunkSize);
		}
	}

	// CATEGORY SPACES MACRO

	protected String expandCategorySpacesExtensions(String cql) {
		// Matches text such as space in categorySpaces('a,b') or the same with double quotes, and
		// captures the category list. The lazy group stops at the first quote that is followed by
		// optional spaces and a closing parenthesis. Matching is case-sensitive.
		String regex = "space\\s+in\\s+categorySpaces\\(\\s*['\"](.*?)['\"]\\s*\\)"; // handles
																						// both
																						// ' and "
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(cql);

		// Each call replaces only the first match and then recurses, so every occurrence is
		// expanded. The recursion ends when no match remains.
		if (!matcher.find()) {
			return cql;
		}

		String spaceKeys = expandCategorySpacesList(matcher.group(1));
		// For example, categories containing spaces A and B give "space in (A,B)". If no space
		// matches, a title clause is substituted, which the code marks as returning no results.
		String expansion = BravelixString.isSet(spaceKeys)
				? "space in (" + spaceKeys + ")"
				: "title = \"_ _ _\""; // a query that returns no results

		cql = cql.replaceFirst(regex, expansion);
		return expandCategorySpacesExtensions(cql);
	}

	protected String expandCategorySpacesList(String categoriesCSV) {
		// The set drops a space key that would otherwise appear twice. The order of keys in the
		// joined result is not defined.
		HashSet<String> spaceKeys = new HashSet<>();

		for (Space space : Confluence.spacesWithCategories(BravelixString.splitCommaSeparated(categoriesCSV), new ArrayList<String>(), true)) {
			spaceKeys.add(space.getKey());
		}

		return new BravelixList<>(spaceKeys).join(",");
	}

	// OTHER

	protected BravelixList<String> filterGroupClasses(List<String> filterGroupNames)
			throws MacroExecutionException {
		// Gives one class name per filter group name, in the same order as the input list.
		BravelixList<String> classes = new BravelixList<>();
		for (String filterGroupName : filterGroupNames) {
			classes.add(BravelixString.classify(filterGroupName));
		}
		return classes;
	}

	protected void fireSearch(BravelixMacroContext macroContext, String query, int chunkSize) {
		// The space key is null when the macro context has no space, and the searcher receives it
		// alongside the page.
		String contextKey = macroContext.getSpace() != null
				? macroContext.getSpace().getKey()
				: null;
		PagingCQLSearcher searcher = new PagingCQLSearcher(contextKey, macroContext.getPage(),
				searchService);
		// Fetches the first chunk from offset 0. nextResult tells the template where the next
		// chunk starts.
		PageResponse<Content> pageResponse = searcher.search(query, 0, chunkSize);
		// With a null response, no results or nextResult variables are added, so the template sees
		// them as absent.
		if (pageResponse != null) {
			macroContext.velocityContextAdd(RESULTS_KEY, searcher.convertResults());
			macroContext.velocityContextAdd("nextResult", searcher.getNextResult());
		}
	}

	// MACRO CONTEXT AND TEMPLATE VARIABLES

	public Object getAdvancedMacrosExcerpter() {
		// Looked up by name from the container on every call.
		return ContainerManager.getComponent("advancedMacrosExcerpter");
	}

	/**
	 * Unset sort gives " order by  title", and "modified" gives " order by lastModified desc".
	 * reverse flips the direction: "modified" with reverse gives " order by lastModified", and the
	 * default with reverse gives " order by  title desc". Any other sort value is used as the key
	 * unchanged.
	 */
	protected String getOrderBy(BravelixMacroContext macroContext) {
		String key = macroContext.stringValue(SORT_PARAM, TITLE);
		String descending = "";
		if ("modified".equals(key)) {
			key = "lastModified";
			descending = DESCENDING;
		} else if ("creation".equals(key)) {
			key = "created";
			descending = DESCENDING;
		}
		if (macroContext.booleanValue(REVERSE_PARAM)) {
			descending = DESCENDING.equals(descending) ? "" : DESCENDING;
		}
		return " order by " + key + descending;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	public PageBuilderService getPageBuilderService() {
		return Confluence.getPageBuilderService();
	}

	protected BravelixMacroContext initializeMacroContext(Map parameters, String body,
			ConversionContext conversionContext)
			throws MacroExecutionException {
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		// The three filter-group variables are added only when filterGroupNames has a value. The
		// orderBy variable is always added.
		if (macroContext.hasStringValue(FILTER_GROUP_NAMES_PARAM)) {
			List<String> filterGroupNames = macroContext.commaSeparatedListValue(FILTER_GROUP_NAMES_PARAM);
			macroContext.velocityContextAdd(FILTER_GROUP_NAMES_PARAM, filterGroupNames);
			macroContext.velocityContextAdd(FILTER_GROUP_CLASSES_KEY, filterGroupClasses(filterGroupNames));
			macroContext.velocityContextAdd(FILTER_GROUPS_KEY, FilterGroup.getFilterGroupsByName(filterGroupNames));
		}
		macroContext.velocityContextAdd(ORDER_BY_KEY, getOrderBy(macroContext));

		return macroContext;
	}

	protected void validateQuery(String cql, String explicitCql) throws MacroExecutionException {
		if (!BravelixString.isSet(cql) && !BravelixString.isSet(explicitCql)) {
			throw new MacroExecutionException("No query found");
		}
	}
}
