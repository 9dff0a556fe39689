package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.internal.search.DelegatedSearchResultRenderer;
import com.atlassian.confluence.search.summary.HitHighlighter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.targetedsearch.model.PagingCQLSearcher;

import jakarta.inject.Inject;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 *
 * Performs a CQL search and loads the next chunk of search results.
 *
 */
@AnonymousSiteAccess
public class AutoloadSearchAction extends AbstractTargetedSearchAction {

	protected String cql;
	protected String queryString;
	protected int chunkSize;
	protected int next;
	protected int totalMatches;
	protected double searchTime;
	protected boolean displayRichLinks;
	protected boolean displaySearchResults;
	protected List<ContentEntityObject> results;
	protected DelegatedSearchResultRenderer renderer;
	protected HitHighlighter highlighter;
	protected CQLSearchService searchService;

	/**
	 * The container supplies CQLSearchService through constructor injection.
	 */
	@Inject
	public AutoloadSearchAction(@ComponentImport CQLSearchService searchService) {
		this.searchService = searchService;
	}

	@PermittedMethods({ HttpMethod.GET })
	@AnonymousSiteAccess
	public String execute() {
		// A new searcher is created for each request and holds the state of this one search.
		// convertResults, getNextResult, totalMatches and getSearchTime read that state, so they
		// must run after search.
		PagingCQLSearcher searcher = new PagingCQLSearcher(getSpaceKey(), getPage(), searchService);
		PageResponse<Content> pageResponse = searcher.search(getCql(), getNext(), getChunkSize());
		
		// A null response maps to the error result and leaves results, next and the totals
		// unchanged.
		if (pageResponse == null) {
			return "error";
		}
		
		setResults(searcher.convertResults());
		// Replaces the requested next with the index the client should send for the following
		// chunk.
		setNext(searcher.getNextResult());
		setTotalMatches(searcher.totalMatches());
		// Dividing by 1000.0 keeps the fraction: 1250 becomes 1.25.
		setSearchTime(searcher.getSearchTime() / 1000.0);

		return "success";
	}

	/**
	 * @return The number of search results to load at a time.
	 */
	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * @return The CQL search to execute.
	 */
	public String getCql() {
		return cql;
	}

	/**
	 * @return The default search result renderer.
	 */
	public DelegatedSearchResultRenderer getDelegatedSearchResultRenderer() {
		return renderer;
	}

	/**
	 * @return The index of the next search result to return.
	 */
	public int getNext() {
		return next;
	}

	/**
	 * @return The query minus filter criteria. This parameter is used for highlighting search results.
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * @return The list of search results.
	 */
	public List<ContentEntityObject> getResults() {
		return results;
	}

	/**
	 * @return The total amount of time needed to search for the requested number of results.
	 */
	public double getSearchTime() {
		return searchTime;
	}

	/**
	 * @return The total number of search results that this query could theoretically return.
	 */
	public int getTotalMatches() {
		return totalMatches;
	}

	/**
	 * @return true if search results should show rich links
	 */
	public boolean isDisplayRichLinks() {
		return displayRichLinks;
	}

	/**
	 * @return true if the search results should be displayed.
	 */
	public boolean isDisplaySearchResults() {
		return displaySearchResults;
	}

	/**
	 * @param ceo The search result which contains the text to highlight.
	 * @return The highlighted summary
	 */
	@HtmlSafe
	public String highlightSummaryForQuery(ContentEntityObject ceo) {
		// @HtmlSafe marks the returned summary as markup, so templates output it without escaping
		// it again.
		String content = Confluence.getBodyPlainText(ceo);
		String title = ceo.getDisplayTitle();

		// A body that begins with the title loses that prefix, so the summary does not repeat the
		// title. For example, title "Plan" and body "Plan for Q3" leave " for Q3".
		if (content.startsWith(title)) {
			content = content.substring(title.length());
		}

		// Highlighting uses queryString rather than cql, so filter criteria are not highlighted.
		return Confluence.getHighlighter(getQueryString()).getSummary(content);
	}

	/**
	 * @param chunkSize The new chunk size to set.
	 */
	@StrutsParameter
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * @param cql The new search to set for retrieving further search results.
	 */
	@StrutsParameter
	public void setCql(String cql) {
		this.cql = cql;
	}

	/**
	 * @param defaultRenderer The default search result renderer to set.
	 */
	public void setDelegatedSearchResultRenderer(DelegatedSearchResultRenderer defaultRenderer) {
		this.renderer = defaultRenderer;
	}

	/**
	 * @param displayRichLinks controls whether rich links should be displayed
	 */
	@StrutsParameter
	public void setDisplayRichLinks(boolean displayRichLinks) {
		this.displayRichLinks = displayRichLinks;
	}

	/**
	 * @param displaySearchResults the displaySearchResults to set.
	 */
	@StrutsParameter
	public void setDisplaySearchResults(boolean displaySearchResults) {
		this.displaySearchResults = displaySearchResults;
	}

	/**
	 * @param next Set the index of the next search result to return.
	 */
	@StrutsParameter
	public void setNext(int next) {
		this.next = next;
	}

	/**
	 * @param queryString The query minus filter criteria. This parameter is used for highlighting search results.
	 */
	@StrutsParameter
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * @param results The list of search results.
	 */
	protected void setResults(List<ContentEntityObject> results) {
		this.results = results;
	}

	/**
	 * @param searchTime The total amount of time needed to search for the requested number of results.
	 */
	public void setSearchTime(double searchTime) {
		this.searchTime = searchTime;
	}

	/**
	 * @param totalMatches The total number of search results that this query could theoretically return.
	 */
	public void setTotalMatches(int totalMatches) {
		this.totalMatches = totalMatches;
	}
}
