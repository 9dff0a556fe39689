package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.util.actions.ContentTypesDisplayMapper;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.CQLComposer;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 *
 * Returns a CQL for a given filter and query parameters, does not perform the search
 *
 */
@AnonymousSiteAccess
public class ComposeCQLAction extends AbstractTargetedSearchAction {

	protected CQLComposer cqlComposer;
	protected int maxResults;
	protected boolean displayRichLinks;
	/**
	 * This field hides the inherited result. setResult and getResultHTML are both overridden to
	 * use it, so they must change together or the JSON written by execute would not be returned.
	 */
	protected String result;

	@PermittedMethods({ HttpMethod.POST })
	@AnonymousSiteAccess
	public String execute() {
		JSONObject json = new JSONObject();
		// cql() reflects every filter that Struts bound through the setters before execute runs.
		json.put("cql", getCqlComposer().cql());
		json.put("success", true);

		setResult(json.toString());
		return SUCCESS;
	}

	/**
	 * Created lazily so every parameter setter writes into the same composer, whatever order
	 * Struts binds parameters in, and execute then reads that instance.
	 */
	protected CQLComposer getCqlComposer() {
		if (cqlComposer == null) {
			cqlComposer = new CQLComposer();
		}
		return cqlComposer;
	}

	public int getMaxResults() {
		return maxResults;
	}

	@Override
	public String getResultHTML() {
		return result;
	}

	/**
	 * @param searchResult the result to find a type of
	 * @return the type of this result, useable for skinning
	 */
	public String getResultType(SearchResult searchResult) {
		// The type is lower-cased only for the match. The original type is passed to the icon
		// lookup.
		String type = searchResult.getType().toLowerCase();
		
		if (type.contains("attachment")) {
			return ContentTypesDisplayMapper.getIconForAttachment(searchResult.getType(), searchResult.getDisplayTitle());
		}

		// The mapper is fetched from the container on each call rather than injected.
		ContentTypesDisplayMapper mapper = (ContentTypesDisplayMapper) ContainerManager.getComponent("contentTypesDisplayMapper");

		return mapper.getClassName(searchResult);
	}

	public boolean isDisplayRichLinks() {
		return displayRichLinks;
	}

	/**
	 * @param additionalFilters the additionalFilters to set
	 */
	@StrutsParameter
	public void setAdditionalFilters(List<String> additionalFilters) {
		getCqlComposer().setAdditionalFilters(additionalFilters);
	}

	/**
	 * @param contentTypes the types to set
	 */
	@StrutsParameter
	public void setContentTypes(List<String> contentTypes) {
		getCqlComposer().setContentTypes(contentTypes);
	}

	/**
	 * @param contributor the contributor to set
	 */
	@StrutsParameter
	public void setContributor(String contributor) {
		// A single contributor is wrapped in a one-element list so both contributor setters go
		// through setContributors.
		List<String> contributorList = new BravelixList<String>();
		contributorList.add(contributor);
		setContributors(contributorList);
	}

	/**
	 * @param contributors the contributors to set
	 */
	@StrutsParameter
	public void setContributors(List<String> contributors) {
		getCqlComposer().setContributors(new BravelixList<String>(contributors));
	}

	/**
	 * @param displayRichLinks controls whether rich links should be displayed
	 */
	@StrutsParameter
	public void setDisplayRichLinks(boolean displayRichLinks) {
		this.displayRichLinks = displayRichLinks;
	}

	/**
	 * @param excludeLabels the labels to exclude
	 */
	@StrutsParameter
	public void setExcludeFilters(List<String> excludeLabels) {
		getCqlComposer().setExcludeFilters(excludeLabels);
	}

	/**
	 * @param option the filterOption to set
	 */
	@StrutsParameter
	public void setFilterOption(String option) {
		getCqlComposer().setFilterOption(option);
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	@StrutsParameter
	public void setLastModified(String lastModified) {
		getCqlComposer().setLastModified(lastModified);
	}

	/**
	 * @param maxResults the maxResults to set
	 */
	@StrutsParameter
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * @param queryString the queryString to set
	 */
	@StrutsParameter
	public void setQueryString(String queryString) {
		getCqlComposer().setQueryString(queryString);
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Include labels, ignoring blank entries
	 * @param searchFilters the labels
	 */
	@StrutsParameter
	public void setSearchFilters(List<String> searchFilters) {
		// Blank entries are removed here before reaching the composer. The other list setters pass
		// their lists through unchanged.
		getCqlComposer().setSearchFilters(BravelixList.removeBlanks(searchFilters));
	}

	/**
	 * @param searchPageTitles the searchPageTitles to set
	 */
	@StrutsParameter
	public void setSearchPageTitles(boolean searchPageTitles) {
		getCqlComposer().setSearchPageTitles(searchPageTitles);
	}

	/**
	 * @param searchScope the searchScope to set
	 */
	@StrutsParameter
	public void setSearchScope(List<String> searchScope) {
		getCqlComposer().setSearchScope(searchScope);
	}

	/**
	 * @param sortBy the sortBy to set
	 */
	@StrutsParameter
	public void setSortBy(String sortBy) {
		// sortBy is XML-escaped before it reaches the composer. No other parameter is escaped
		// here.
		getCqlComposer().setSortBy(BravelixString.escapeXML(sortBy));
	}

	/**
	 * Adds space filters
	 * @param searchScope the searchScope to set
	 */
	@StrutsParameter
	public void setSpaceSearchScope(List<String> searchScope) {
		getCqlComposer().setSpaceSearchScope(searchScope);
	}

	/**
	 * @param wildcard the wildcard to set
	 */
	@StrutsParameter
	public void setWildcard(boolean wildcard) {
		// The request parameter is named wildcard, while the composer's setting is
		// setWildcardSearch.
		getCqlComposer().setWildcardSearch(wildcard);
	}

}
