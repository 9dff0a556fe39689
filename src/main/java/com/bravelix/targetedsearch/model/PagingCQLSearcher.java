/*
 * Runs CQL content searches through Confluence's CQLSearchService, one page of results at a time,
 * scoped to an optional space and page. search keeps the last response, the offset of the next
 * page, the elapsed time and a total count in fields, and the other accessors read those fields.
 * For that reason search must run before convertResults or getRawResults.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PagingCQLSearcher {

	protected CQLSearchService searchService;
	protected String spaceKey;
	protected long pageId;
	protected int nextResult;
	protected int totalMatches;
	protected long searchTime;
	protected PageResponse<Content> response;

	public PagingCQLSearcher(
			String contextSpaceKey,
			AbstractPage contextPage,
			CQLSearchService searchService) {

		setSpaceContext(contextSpaceKey);
		// Without a page, pageId stays at its default of 0.
		if (contextPage != null) {
			setPageContext(contextPage.getId());
		}
		this.searchService = searchService;
	}

	public List<ContentEntityObject> convertResults() {
		List<ContentEntityObject> results = new ArrayList<>();

		// Each result id is resolved to its entity; ids that resolve to nothing are dropped, so
		// the list can be shorter than the page.
		for (Content result : getResponse().getResults()) {
			ContentEntityObject ceo = Confluence.getContentEntity(result.getId().asLong());
			if (ceo != null) {
				results.add(ceo);
			}
		}

		return results;
	}

	public AbstractPage getAbstractPage() {
		return Confluence.getPageOrBlogPost(getPageId());
	}

	public int getNextResult() {
		return nextResult;
	}

	public long getPageId() {
		return pageId;
	}

	public List<Content> getRawResults() {
		return getResponse().getResults();
	}

	protected PageResponse<Content> getResponse() {
		return response;
	}

	protected SearchContext getSearchContext() {
		SearchContext.Builder contextBuilder = SearchContext.builder();

		if (BravelixString.isSet(getSpaceKey())) {
			contextBuilder.spaceKey(getSpaceKey());
			}

		// The page is looked up from pageId here, and the context is rebuilt on each call, so
		// space or page changes apply to the next search.
		if (getAbstractPage() != null) {
			contextBuilder.contentId(getAbstractPage().getContentId());
		}

		return contextBuilder.build();
	}

	public long getSearchTime() {
		return searchTime;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public PageResponse<Content> search(String cql, int start, int count)  {
		if (!BravelixString.isSet(cql)) {
			// An empty query becomes one whose condition every existing item's creation time
			// meets, so a blank query still searches all content in the context.
			cql = "created <= now('+1d')";
		}


		// Any failure below is logged at debug level and swallowed, and null is returned.
		SimplePageRequest pageRequest = new SimplePageRequest(start, count);
		try {
			long startTime = new Date().getTime();

			setResponse(
				searchService.searchContent(cql, getSearchContext(), pageRequest, new Expansion[0]));

			// Only the searchContent call is timed; the count query below runs afterwards.
			setSearchTime(new Date().getTime() - startTime);
			// Example: start 20 and count 10 with more results available gives 30; with no more
			// results, or with no response, it is -1.
			setNextResult((getResponse() != null && getResponse().hasMore())
				? (start + count)
				: -1);

			// The total comes from a separate count query that uses the same CQL and context.
			setTotalMatches(searchService.countContent(cql, getSearchContext()));

		} catch (Exception ex) {
			BravelixLog.logDebug("Failed to execute CQL query: " + ex.getMessage() + "; for query: " + cql);
			setResponse(null);
		}

		return getResponse();
	}

	protected void setNextResult(int nextResult) {
		this.nextResult = nextResult;
	}

	public void setPageContext(long pageId) {
		this.pageId = pageId;
	}

	protected void setResponse(PageResponse<Content> response) {
		this.response = response;
	}

	public void setSearchTime(long searchTime) {
		this.searchTime = searchTime;
	}

	public void setSpaceContext(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	protected void setTotalMatches(int totalMatches) {
		this.totalMatches = totalMatches;
	}

	public int totalMatches() {
		return totalMatches;
	}

}
