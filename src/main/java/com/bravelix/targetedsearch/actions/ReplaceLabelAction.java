/*
 * Replaces one set of labels with another on the pages and attachments that a CQL search for the
 * old labels finds, within one space when a space key is set. execute() runs both lists through
 * Folksonomy.adjustLabels and registers the new labels. It then pages through the search built by
 * getCql() with PagingCQLSearcher until no next result is left, and only after that swaps labels
 * on each item found. It logs the start, each item and the end. validate() adds a permission error
 * for anyone who is not a Confluence administrator.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.CQLComposer;
import com.bravelix.targetedsearch.model.Folksonomy;
import com.bravelix.targetedsearch.model.PagingCQLSearcher;

import jakarta.inject.Inject;

import java.util.Collections;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ReplaceLabelAction extends AbstractTargetedSearchAdminAction {

	/**
	 * Injected through the constructor and handed to every PagingCQLSearcher that execute()
	 * creates.
	 */
	protected CQLSearchService searchService;

	@Inject
	public ReplaceLabelAction(@ComponentImport CQLSearchService searchService) {

		this.searchService = searchService;
	}

	protected String oldLabels;
	protected String newLabels;

	@PermittedMethods( { HttpMethod.POST })
	public String execute() {

		logLabelReplacement(true);
		BravelixList<String> adjustedNewLabels = Folksonomy.adjustLabels(
			getNewLabelsList());
		BravelixList<String> adjustedOldLabels = Folksonomy.adjustLabels(
			getOldLabelsList());
		// The new labels are added to the folksonomy before any search runs, so they stay
		// registered even when the search later returns the error result.
		Folksonomy.addLabels(adjustedNewLabels);

		int next = 0;
		// next is the offset of the next chunk of up to 100 results; the loop ends once
		// getNextResult() gives a value of -1 or less.
		int maxResults = 100;
		// Every chunk is found before any label changes: relabelled items leave the search, so
		// the offsets of the items after them would shift.
		BravelixList<ContentEntityObject> found = new BravelixList<ContentEntityObject>();

		while (next > -1) {
			// A new searcher is created for each chunk, scoped to the current space key and page.
			PagingCQLSearcher searcher = new PagingCQLSearcher(getSpaceKey(),
				getPage(), searchService);

			PageResponse<Content> pageResponse = searcher.search(getCql(), next,
				maxResults);
			// A null response ends the action here, before any label has been changed, because
			// every change happens after the loop.
			if (pageResponse == null) {
				BravelixLog.logError(
					"Unable to run search: no page response content object returned.");
				return "error";
			}
			found.addAll(searcher.convertResults());
			next = searcher.getNextResult();
		}
		for (ContentEntityObject ceo : found) {
			// Pages get the new labels through addLabelsFromStrings and attachments through
			// addLabels; any other content type found is skipped with no change and no log line.
			if (ceo instanceof AbstractPage) {
				AbstractPage aPage = (AbstractPage) ceo;
				Confluence.removeLabels(adjustedOldLabels, aPage);
				Confluence.addLabelsFromStrings(adjustedNewLabels, aPage);
				logLabelReplacementOnEntity(ceo);
			}
			else if (ceo instanceof Attachment) {
				Attachment attachment = (Attachment) ceo;
				Confluence.removeLabels(adjustedOldLabels, attachment);
				Confluence.addLabels(adjustedNewLabels, attachment);
				logLabelReplacementOnEntity(ceo);
			}
		}

		logLabelReplacement(false);

		JSONObject json = new JSONObject();
		json.put("success", true);
		setResult(json.toString());

		return "success";
	}

	/**
	 * The query is the old-labels clause followed by the space clause, joined with " and "; the
	 * space scope is set only when a space key is present.
	 */
	protected String getCql() {

		CQLComposer cqlComposer = new CQLComposer();
		BravelixList<String> adjustedOldLabels = Folksonomy.adjustLabels(
			getOldLabelsList());
		if (BravelixString.isSet(getSpaceKey())) {
			cqlComposer.setSpaceSearchScope(
				Collections.singletonList(getSpaceKey()));
		}
		cqlComposer.setSearchFilters(adjustedOldLabels);
		cqlComposer.setFilterOption("all");

		BravelixList<String> andClauses = new BravelixList<>();
		andClauses.add(cqlComposer.labelInClauseForFilters(adjustedOldLabels, false));
		andClauses.add(cqlComposer.spaceKeyClause());

		andClauses.compact();
		return andClauses.join(" and ");
	}

	public String getNewLabels() {
		return newLabels;
	}

	/**
	 * Splits the raw parameter on commas or spaces; adjustLabels is applied to the result
	 * afterwards.
	 */
	protected BravelixList<String> getNewLabelsList() {

		return BravelixString.splitCommaOrSpaceSeparated(getNewLabels());
	}

	public String getOldLabels() {
		return oldLabels;
	}

	protected BravelixList<String> getOldLabelsList() {

		return BravelixString.splitCommaOrSpaceSeparated(getOldLabels());
	}

	// PRIVATE

	private void logLabelReplacement(boolean isStarting) {
		// Logs the raw parameter strings, not the adjusted lists, with one line at the start of
		// the run and one at the end.
		StringBuilder mssg = isStarting ?
			new StringBuilder("Begin label replacement: replace ") :
				new StringBuilder("Finished label replacement: replaced ");
		mssg.append(getOldLabels());
		mssg.append(" with: ");
		mssg.append(getNewLabels());
		BravelixLog.log(mssg.toString());
	}

	private void logLabelReplacementOnEntity(ContentEntityObject entity) {
		StringBuilder mssg = new StringBuilder("On object: ");
		mssg.append(entity.getTitle());
		mssg.append(" (url: ");
		mssg.append(entity.getUrlPath());
		mssg.append(") replacing label(s) ");
		mssg.append(getOldLabels());
		mssg.append(" with: ");
		mssg.append(getNewLabels());
		BravelixLog.log(mssg.toString());
	}

	// END PRIVATE

	@StrutsParameter
	public void setNewLabels(String newLabels) {
		this.newLabels = newLabels;
	}

	@StrutsParameter
	public void setOldLabels(String oldLabels) {
		this.oldLabels = oldLabels;
	}

	@Override
	public void validate() {

		// Keeps the parent's checks and adds the administrator check on top of them.
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(Confluence.getText("config.insufficient.permissions"));
		}
	}
}
