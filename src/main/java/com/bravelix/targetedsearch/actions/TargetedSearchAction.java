/*
 * Backs the targeted search screens and quick search. Struts binds request parameters through the
 * annotated setters into fields: the query, filter labels, scope lists, paging, display options
 * and the filter groups to show or hide. The view then calls the getters and per-result helpers to
 * build titles, summaries, icons and filter lists. Summaries and titles are highlighted when a
 * query is set and XML-escaped otherwise. Lazy getters create the TargetedSearch, the hidden-group
 * list and the where value on first use.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.search.service.DateRangeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.summary.HitHighlighter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.util.actions.ContentTypesDisplayMapper;
import com.atlassian.renderer.util.RendererUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.SearchSettings;
import com.bravelix.targetedsearch.model.TargetedSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class TargetedSearchAction extends AbstractTargetedSearchAction {
	/**
	 * Character cap for a result summary when no query is set; it is applied before markup is
	 * stripped, so the final text can be shorter.
	 */
	protected static final int RESULT_EXCERPT_LENGTH = 320;
	private static final String SEO_META_DESCRIPTION = "com.zenfoundation.seo.meta.description";
	/**
	 * Fixed page size exposed to the view through getPageSize; it does not depend on maxResults.
	 */
	private static final int MAX_RESULTS_PER_PAGE = 10;

	protected String queryString;
	protected int maxResults;
	/**
	 * Zero means the quick-search limit falls back to SearchSettings.MAX_QUICK_SEARCH_RESULTS.
	 */
	protected int maxLiveResults;
	protected List<String> searchFilters;
	protected List<String> additionalFilters;
	protected List<String> folksonomyLabels;
	protected List<String> excludeFilters;
	protected List<String> searchScope;
	protected List<String> spaceSearchScope;
	protected boolean showSpaceCategories;
	protected List<String> shownFilterGroups;
	protected List<String> hiddenFilterGroups;
	protected List<String> contentTypes;
	protected String contributor;
	protected String lastModified;
	protected String searchMode;
	protected String useSEO;
	protected String sortBy;
	protected TargetedSearch targetedSearch;
	protected List<SearchResult> searchResults;
	protected String hostSpaceKey;
	/**
	 * Starts as true, so only an explicit request value can turn label inheritance off.
	 */
	protected boolean inheritSpaceLabel = true;
	protected boolean searchInTitle = false;
	protected boolean displayRichLinks;
	protected boolean macroOverridesRichLinksDisplay;
	protected String where;
	private HitHighlighter highlighter;
	private ContentTypesDisplayMapper contentTypesDisplayMapper;
	private PredefinedSearchBuilder predefinedSearchBuilder;
	private SearchManager searchManager;
	/**
	 * Offset of the first result for paging; it defaults to the start.
	 */
	private int startIndex = 0;

	@AnonymousSiteAccess
	public String doQuickSearch() {
		return SUCCESS;
	}

	@AnonymousSiteAccess
	public String doTargetedSearch() throws Exception {
		return SUCCESS;
	}

	@PermittedMethods( { HttpMethod.GET })
	@AnonymousSiteAccess
	public String execute() {
		return SUCCESS;
	}

	public List<Filter> getAdditionalFilters() {
		return Filter.getFiltersForLabels(additionalFilters);
	}

	public String getAllFiltersTooltip() {
		return TargetedSearch.getAllFiltersTooltip();
	}

	public String getAnyFiltersTooltip() {
		return TargetedSearch.getAnyFiltersTooltip();
	}

	public List<String> getContentTypes() {
		return contentTypes;
	}

	public ContentTypesDisplayMapper getContentTypesDisplayMapper() {
		return contentTypesDisplayMapper;
	}

	public String getContributor() {
		return contributor;
	}

	public String getDefaultFiltersTooltip() {
		return TargetedSearch.getDefaultFiltersTooltip();
	}

	public List<Filter> getExcludeFilters() {
		return Filter.getFiltersForLabels(excludeFilters);
	}

	/**
	 * Starts from the groups visible in the host space, keeps only the shown names that are
	 * visible, and drops hidden names. It then sorts by FilterGroup's natural order, so the
	 * shown-list order is not kept. For example, with shown [B, A, Z], visible {A, B, C} and
	 * hidden [A], the result is [B, A] reduced to [B], and then sorted.
	 */
	public List<FilterGroup> getFilterGroups() {
		List<FilterGroup> allVisible = FilterGroup
				.getFilterGroupsForSpace(getHostSpaceKey());

		List<FilterGroup> configured = new ArrayList<FilterGroup>();

		// With no shown list, the list returned by getFilterGroupsForSpace is used as is, and the
		// removals and sort below act on that same list object.
		if (getShownFilterGroups().isEmpty()) {
			configured = allVisible;
		} else {
			for (String filterGroupName : getShownFilterGroups()) {
				FilterGroup shownFilterGroup = FilterGroup
						.getFilterGroupByName(filterGroupName);

				// Names that do not resolve to a visible group, including unknown names, are
				// skipped silently.
				if (allVisible.contains(shownFilterGroup)) {
					configured.add(shownFilterGroup);
				}
			}
		}

		for (String filterGroupName : getHiddenFilterGroups()) {
			FilterGroup hiddenFilterGroup = FilterGroup
					.getFilterGroupByName(filterGroupName);

			if (configured.contains(hiddenFilterGroup)) {
				configured.remove(hiddenFilterGroup);
			}
		}

		Collections.sort(configured);

		return configured;
	}

	public List<String> getFolksonomyLabels() {
		return folksonomyLabels;
	}

	/**
	 * Creates and stores an empty list on first call, so callers never get null and later
	 * additions persist.
	 */
	public List<String> getHiddenFilterGroups() {
		if (hiddenFilterGroups == null) {
			hiddenFilterGroups = new ArrayList<String>();
		}

		return hiddenFilterGroups;
	}

	public String getHostSpaceKey() {
		return hostSpaceKey;
	}

	public String getLastModified() {
		return lastModified;
	}

	public int getMaxLiveResults() {
		return maxLiveResults;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getPageSize() {
		return MAX_RESULTS_PER_PAGE;
	}

	public PredefinedSearchBuilder getPredefinedSearchBuilder() {
		return predefinedSearchBuilder;
	}

	public String getQuery() {
		return getQueryString();
	}

	public String getQueryString() {
		return queryString;
	}

	public List<SearchResult> getQuickSearchResults() throws Exception {
		// A zero limit from the request means no explicit limit was given.
		int maxQuickSearchResults = (getMaxLiveResults() == 0) ? SearchSettings.MAX_QUICK_SEARCH_RESULTS
				: getMaxLiveResults();
		getTargetedSearch();
		return new ArrayList<>();
	}

	public String getResultType(SearchResult searchResult) {
		// The type is lowercased only for the attachment check; the original value is passed to
		// getIconForAttachment.
		String type = searchResult.getType().toLowerCase();
		if (type.contains("attachment")){
			return ContentTypesDisplayMapper.getIconForAttachment(searchResult.getType(), searchResult.getDisplayTitle());
		}

		// Other types use the mapper fetched from the container by name rather than the injected
		// field.
		ContentTypesDisplayMapper mapper = (ContentTypesDisplayMapper) ContainerManager.getComponent("contentTypesDisplayMapper");
		return mapper.getClassName(searchResult);
	}

	public String getSEODescriptionForResult(SearchResult searchResult) {
		// The page is looked up by space key and display title, so the SEO description can only be
		// found when the title matches a page in that space.
		Page page = Confluence.getPage(searchResult.getSpaceKey(),
				searchResult.getDisplayTitle());
		ContentPropertyManager cpMgr = (ContentPropertyManager) ContainerManager
				.getComponent("contentPropertyManager");

		String value = cpMgr.getStringProperty(page, SEO_META_DESCRIPTION);
		// A missing property becomes an empty string, so templates never receive null.
		return (value == null) ? "" : value;
	}

	protected DateRangeEnum getSearchDateRange() {
		// An unset value means no date restriction. A set value must match a DateRangeEnum
		// constant name exactly, or Enum.valueOf throws IllegalArgumentException.
		return BravelixString.isSet(getLastModified()) ? DateRangeEnum
				.valueOf(getLastModified()) : null;
	}

	public List<String> getSearchFilterLabels() {
		return searchFilters;
	}

	public List<Filter> getSearchFilters() {
		return Filter.getFiltersForLabels(searchFilters);
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	public String getSearchMode() {
		return searchMode;
	}

	public List<String> getSearchScope() {
		return searchScope;
	}

	public List<String> getShownFilterGroups() {
		// Returns a new empty list without storing it, so anything added to that returned list is
		// lost.
		return (shownFilterGroups == null) ? new ArrayList<String>()
				: shownFilterGroups;
	}

	public String getSortBy() {
		return sortBy;
	}

	public List<String> getSpaceSearchScope() {
		return spaceSearchScope;
	}

	public int getStartIndex() {
		return startIndex;
	}

	@HtmlSafe
	public String getSummaryForResult(SearchResult result) {
		// The index excerpt is preferred, and the full content is used only when the excerpt is
		// unset.
		String content = result
				.getField("excerpt");
		if (!BravelixString.isSet(content))
			content = result.getContent();
		String title = result.getDisplayTitle();
		// A leading copy of the title is cut so it does not repeat under the heading; "Intro
		// Hello" with title "Intro" becomes " Hello".
		if (content != null && content.startsWith(title)) {
			content = content.substring(title.length());
		}

		String summary = "";
		if (BravelixString.isSet(getQueryString())) {
			// With a query, the highlighter builds the summary from the content and its output is
			// returned as HTML.
			summary = Confluence.getHighlighter(getQueryString()).getSummary(
					content);
		} else {
			if (content != null) {
				summary = (content.length() > RESULT_EXCERPT_LENGTH) ? content
						.substring(0, RESULT_EXCERPT_LENGTH) : content;
				// Escaping happens after stripping, so characters that survive the strip reach the
				// page as text and not as markup.
				summary = BravelixString.escapeXML(stripMarkup(summary));
			}
		}
		// The ellipsis is added to every non-blank summary, even one that was not cut.
		return (summary.trim().length() > 0) ? summary + "..." : summary;
	}

	protected TargetedSearch getTargetedSearch() {
		// Created on first use and cached for the rest of the request; setTargetedSearch can
		// replace it.
		if (targetedSearch == null) {
			targetedSearch = new TargetedSearch();
		}
		return targetedSearch;
	}

	@HtmlSafe
	public String getTitleForResult(SearchResult result) {
		String title = result.getDisplayTitle();
		// The highlighter is built from getQuery, which returns the same field as getQueryString.
		// The highlighted or escaped result is returned as HTML-safe output.
		return BravelixString.isSet(getQueryString()) ? Confluence.getHighlighter(
				getQuery()).highlightText(title) : BravelixString.escapeXML(title);
	}

	public String getUseSEO() {
		return useSEO;
	}

	public WebInterfaceContext getWebInterfaceContext(SearchResult result) {
		// Works on a copy of the base context, so each result gets its own searchResult parameter
		// without changing the shared context.
		DefaultWebInterfaceContext context = DefaultWebInterfaceContext
				.copyOf(super.getWebInterfaceContext());
		context.setParameter("searchResult", result);
		return context;
	}

	public String getWhere() {
		// An unset where defaults to the host space key and is stored, so later calls return that
		// key.
		if (!BravelixString.isSet(where)) {
			setWhere(getHostSpaceKey());
		}
		return where;
	}


	public boolean isDisplayRichLinks() {
		return displayRichLinks;
	}

	public boolean isInheritSpaceLabel() {
		return inheritSpaceLabel;
	}

	public boolean isMacroOverridesRichLinksDisplay() {
		return macroOverridesRichLinksDisplay;
	}

	@Override
	public boolean isRichLinksDisabled() {
		// When the macro overrides the display, its displayRichLinks flag decides; otherwise the
		// global search setting applies.
		return (isMacroOverridesRichLinksDisplay()) ? !isDisplayRichLinks()
				: SearchSettings.isRichLinksDisabled();
	}

	public boolean isSearchInTitle() {
		return searchInTitle;
	}

	public boolean getShowSpaceCategories() {
		return showSpaceCategories;
	}

	@StrutsParameter
	public void setAdditionalFilters(List<String> additionalFilters) {
		this.additionalFilters = additionalFilters;
	}

	@StrutsParameter
	public void setContentTypes(List<String> contentTypes) {
		this.contentTypes = contentTypes;
	}

	public void setContentTypesDisplayMapper(
			ContentTypesDisplayMapper contentTypesDisplayMapper) {
		this.contentTypesDisplayMapper = contentTypesDisplayMapper;
	}

	@StrutsParameter
	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	@StrutsParameter
	public void setDisplayRichLinks(boolean displayRichLinks) {
		this.displayRichLinks = displayRichLinks;
	}

	@StrutsParameter
	public void setExcludeFilters(List<String> excludeFilters) {
		this.excludeFilters = excludeFilters;
	}

	@StrutsParameter
	public void setFolksonomyLabels(List<String> folksonomyLabels) {
		this.folksonomyLabels = folksonomyLabels;
	}

	@StrutsParameter
	public void setHiddenFilterGroups(List<String> hiddenFilterGroups) {
		this.hiddenFilterGroups = hiddenFilterGroups;
	}

	@StrutsParameter
	public void setHostSpaceKey(String hostSpaceKey) {
		this.hostSpaceKey = hostSpaceKey;
	}

	@StrutsParameter
	public void setInheritSpaceLabel(boolean inheritSpaceLabel) {
		this.inheritSpaceLabel = inheritSpaceLabel;
	}

	@StrutsParameter
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	@StrutsParameter
	public void setMacroOverridesRichLinksDisplay(
			boolean macroOverridesRichLinksDisplay) {
		this.macroOverridesRichLinksDisplay = macroOverridesRichLinksDisplay;
	}

	@StrutsParameter
	public void setMaxLiveResults(int maxLiveResults) {
		this.maxLiveResults = maxLiveResults;
	}

	@StrutsParameter
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setPredefinedSearchBuilder(
			PredefinedSearchBuilder predefinedSearchBuilder) {
		this.predefinedSearchBuilder = predefinedSearchBuilder;
	}

	@StrutsParameter
	public void setQuery(String queryString) {
		// Both the query and queryString request parameters write the same field.
		setQueryString(queryString);
	}

	@StrutsParameter
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	@StrutsParameter
	public void setSearchFilters(List<String> searchFilters) {
		this.searchFilters = searchFilters;
	}

	@StrutsParameter
	public void setSearchInTitle(boolean searchInTitle) {
		this.searchInTitle = searchInTitle;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	@StrutsParameter
	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	protected void setSearchResults(List<SearchResult> searchResults) {
		this.searchResults = searchResults;
	}

	@StrutsParameter
	public void setSearchScope(List<String> searchScope) {
		this.searchScope = searchScope;
	}

	@StrutsParameter
	public void setShowSpaceCategories(boolean showSpaceCategories) {
		this.showSpaceCategories = showSpaceCategories;
	}

	@StrutsParameter
	public void setShownFilterGroups(List<String> shownFilterGroups) {
		this.shownFilterGroups = shownFilterGroups;
	}

	@StrutsParameter
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	@StrutsParameter
	public void setSpaceSearchScope(List<String> spaceSearchScope) {
		this.spaceSearchScope = spaceSearchScope;
	}

	@StrutsParameter
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	protected void setTargetedSearch(TargetedSearch targetedSearch) {
		this.targetedSearch = targetedSearch;
	}

	@StrutsParameter
	public void setUseSEO(String useSEO) {
		this.useSEO = useSEO;
	}

	@StrutsParameter
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * When a shown list is set, the input groups are put in shown-list order; shown names that are
	 * not among the input groups are left out.
	 */
	public List<FilterGroup> sortByValue(List<FilterGroup> filterGroups) {
		// With no shown list, the input list itself is returned.
		if (getShownFilterGroups().isEmpty()) {
			return filterGroups;
		}
		List<FilterGroup> sorted = new ArrayList<>();
		for (String filterGroupName : getShownFilterGroups()) {
			FilterGroup filterGroup = FilterGroup.getFilterGroupByName(filterGroupName);
			if (filterGroups.contains(filterGroup)) {
				sorted.add(filterGroup);
			}
		}
		return sorted;
	}

	/**
	 * Entities are turned into spaces before basic markup is stripped, and whitespace is collapsed
	 * last. For example, "a&nbsp;&nbsp;b" becomes "a b".
	 */
	protected String stripMarkup(String content) {
		content = content.replace("&nbsp;", " ");
		content = RendererUtil.stripBasicMarkup(content);
		content = content.replace("\\", "");
		content = content.replace("#", "");
		content = content.replace("{{", "");
		content = content.replace("}}", "");
		// Java's \s does not match U+00A0, so literal non-breaking spaces are turned into spaces
		// first; otherwise the collapse on the next line would not merge them.
		content = content.replace("\u00A0", " ");
		content = content.replaceAll("\\s+", " ");
		return content;
	}

	protected boolean validateRequest() {
		// Filters are resolved from the bound labels, so labels that resolve to no Filter do not
		// count.
		List<Filter> filters = getSearchFilters();

		// A request is valid when it has a non-empty query or at least one resolved search filter.
		// For example, no query with the filters [x] is valid, but no query with no filters is
		// not.
		return (BravelixString.isSet(getQueryString()) || !(filters == null || filters
				.isEmpty()));
	}

}
