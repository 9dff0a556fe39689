/*
 * Replaces one set of labels with another on each page or attachment matched by a CQL query built
 * from the old labels and an optional space key. execute first records the new labels in
 * Folksonomy, then collects every match in chunks of 100 through PagingCQLSearcher. Only after
 * that does it add the new labels and remove the old ones on each match, logging before, per item
 * and after. The label strings come in through the setters and are re-split by comma or space on
 * every use. validate adds an action error for users who are not Confluence administrators.
 */
package com.bravelix.targetedsearch.util;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.actions.AbstractTargetedSearchAdminAction;
import com.bravelix.targetedsearch.model.CQLComposer;
import com.bravelix.targetedsearch.model.Folksonomy;
import com.bravelix.targetedsearch.model.PagingCQLSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReplaceLabelAction extends AbstractTargetedSearchAdminAction {
  protected String oldLabels;
  protected String newLabels;

  @Override
  public String execute() {
    logLabelReplacement(true);

    Folksonomy.addLabels(getNewLabelsList());

    int maxResults = 100;

    PagingCQLSearcher searcher;
    // Every chunk is found before any label changes: relabelled items leave the search, so the
    // offsets of the items after them would shift.
    List<ContentEntityObject> results = new ArrayList<ContentEntityObject>();
    // The loop starts at offset 0 and takes each next offset from the searcher built in that pass,
    // ending once getNextResult returns a negative value.
    for (int next = 0; next > -1; next = searcher.getNextResult()) {

      searcher = new PagingCQLSearcher(getSpaceKey(), getPage());
      PageResponse<Content> pageResponse = searcher.search(getCql(), next, maxResults);

      // Stopping here leaves every label unchanged, as none is changed before all chunks are found.
      if (pageResponse == null) {
        BravelixLog.logError("Unable to run search: no page response content object returned.");
        return "error";
      }
      results.addAll(searcher.convertResults());
    }

    // Matches that are neither pages nor attachments are skipped and get no log line.
    for (ContentEntityObject ceo : results) {
      if (ceo instanceof AbstractPage) {
        AbstractPage aPage = (AbstractPage)ceo;

        // Adding runs before removing, so for a label named in both lists the removal is the last
        // call made.
        Confluence.addLabelsFromStrings(getNewLabelsList(), aPage);
        Confluence.removeLabels(getOldLabelsList(), aPage);

        logLabelReplacementOnEntity(ceo);
      } else if (ceo instanceof Attachment) {
        // Attachments use addLabels rather than addLabelsFromStrings, with the same two lists.
        Confluence.addLabels(getNewLabelsList(), (Attachment)ceo);
        Confluence.removeLabels(getOldLabelsList(), (Attachment)ceo);

        logLabelReplacementOnEntity(ceo);
      }
    }

    logLabelReplacement(false);

    // The result is returned as JSON.
    JSONObject json = new JSONObject();
    json.put("success", true);
    // Only the success path sets a result; the error return above leaves it unset.
    setResult(json.toString());

    return "success";
  }

  protected String getCql() {
    CQLComposer cqlComposer = new CQLComposer();

    // The space scope is set only when a key is given.
    if (BravelixString.isSet(getSpaceKey())) {
      cqlComposer.setSpaceSearchScope(Collections.singletonList(getSpaceKey()));
    }
    cqlComposer.setSearchFilters(getOldLabelsList());
    cqlComposer.setFilterOption("all");

    // label clause for the old labels, and the space key clause
    BravelixList<String> andClauses = new BravelixList<String>();
    andClauses.add(cqlComposer.labelInClauseForFilters(getOldLabelsList(), false));
    andClauses.add(cqlComposer.spaceKeyClause());

    andClauses.compact();

    return andClauses.join(" and ");
  }

  public String getNewLabels() {
    return this.newLabels;
  }

  /**
   * The list is rebuilt from the raw string on every call, and no parsed copy is kept.
   */
  protected BravelixList<String> getNewLabelsList() {
    return BravelixString.splitCommaOrSpaceSeparated(getNewLabels());
  }

  public String getOldLabels() {
    return this.oldLabels;
  }

  protected BravelixList<String> getOldLabelsList() {
    return BravelixString.splitCommaOrSpaceSeparated(getOldLabels());
  }

  /**
   * Called with true before any change and with false after all items, so an early error return
   * leaves a begin line without a finished line.
   */
  private void logLabelReplacement(boolean isStarting) {
    StringBuilder mssg = null;
    if (isStarting) {
      mssg = new StringBuilder("Begin label replacement: replace ");
    } else {
      mssg = new StringBuilder("Finished label replacement: replaced ");
    }

    mssg.append(getOldLabels());
    mssg.append(" with: ");
    mssg.append(getNewLabels());

    BravelixLog.log(mssg.toString());
  }

  /**
   * Logs the raw label strings as entered, not the split lists.
   */
  private void logLabelReplacementOnEntity(ContentEntityObject entity) {
    StringBuilder mssg = new StringBuilder("On object: ");
    mssg.append(entity.getTitle());
    mssg.append(" (url: ");
    mssg.append(entity.getUrlPath());
    mssg.append(") ");

    mssg.append("replacing label(s) ");
    mssg.append(getOldLabels());
    mssg.append(" with: ");
    mssg.append(getNewLabels());

    BravelixLog.log(mssg.toString());
  }

  public void setNewLabels(String newLabels) {
    this.newLabels = newLabels;
  }

  public void setOldLabels(String oldLabels) {
    this.oldLabels = oldLabels;
  }

  @Override
  public void validate() {
    // The parent checks run first, and the administrator check only adds to their errors.
    super.validate();
    if (!Confluence.isConfluenceAdministrator()) {
      addActionError(Confluence.getText("config.insufficient.permissions"));
    }
  }
}
