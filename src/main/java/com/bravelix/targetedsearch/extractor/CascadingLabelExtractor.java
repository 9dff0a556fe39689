/*
 * Adds cascading-label data to the search index for pages only; any other content gets no fields
 * and empty text. extractFields runs temporarily as a Confluence administrator and restores the
 * indexing thread's user afterwards. The administrator is cached across calls in shared static
 * fields and looked up again at most every ten minutes. While running as that user, the page's own
 * cascading labels go into a stored cascadingLabel field, and its inherited labels are indexed as
 * ordinary namespaced labels plus one label-text field. extractText adds the inherited label
 * strings as plain searchable text.
 */
package com.bravelix.targetedsearch.extractor;

import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.mapping.StringFieldMapping;
import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.Filter;

import java.util.Collection;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Extracts cascading labels into the Confluence search index.
 */
@Component("cascadingLabelExtractor")
public class CascadingLabelExtractor implements Extractor2 {
  public static final String CASCADING_LABEL_FIELD_NAME = "cascadingLabel";

  protected static StringFieldMapping cascadingLabelFieldMapping =
      StringFieldMapping.builder(CASCADING_LABEL_FIELD_NAME).store(true).build();

  /**
   * Cached administrator and the time of its lookup in milliseconds; because the time starts at
   * zero, the first call always does a lookup.
   */
  protected static ConfluenceUser adminUser;
  protected static long adminUserTimestamp = 0;

  protected static final StringBuilder EMPTY_STRING_BUILDER = new StringBuilder(0);

  @Override
  public Collection<FieldDescriptor> extractFields(Object searchable) {
    BravelixList<FieldDescriptor> fieldDescriptors = new BravelixList<FieldDescriptor>();

    if (!(searchable instanceof Page)) {
      return fieldDescriptors;
    }
    Page page = (Page) searchable;

    // Save the authenticated user
    ConfluenceUser indexerUser = Confluence.getConfluenceUser();

    // Find an adminUser to run this as
    long now = (new Date()).getTime();
    // 600000 ms is ten minutes, so a call 599999 ms after the last lookup reuses the cached user.
    // The timestamp is updated even when no administrator is found, so the next attempt also waits
    // ten minutes.
    if (now - adminUserTimestamp > 600000) {
      adminUser = Confluence.findAnyConfluenceAdministrator();
      if (adminUser == null) {
        BravelixLog.logError(
            "Unable to find a Confluence Administrator account, so "
                + "cascading labels may not be added to the Confluence search index.");
      }

      adminUserTimestamp = now;
    }

    // Logged on user is irrelevant when extracting fields for page
    AuthenticatedUserThreadLocal.set(adminUser);

    try {
      extractCascadingLabels(page, fieldDescriptors);
      extractInheritedLabels(page, fieldDescriptors);
    } finally {
      // Restore the authenticated user, even when extraction fails
      AuthenticatedUserThreadLocal.set(indexerUser);
    }

    return fieldDescriptors;
  }

  @Override
  public StringBuilder extractText(Object searchable) {
    if (!(searchable instanceof Page)) {
      return EMPTY_STRING_BUILDER;
    }

    StringBuilder builder = new StringBuilder();

    BravelixList<String> searchText = new BravelixList<String>();
    // Each inherited filter contributes its label, and the labels are joined with single spaces;
    // for example, labels a and b give "a b".
    for (Filter filter : CascadingLabel.inheritedLabelsForPage((Page) searchable)) {
      searchText.add(filter.getLabel());
    }

    builder.append(searchText.join(" "));

    return builder;
  }

  protected void extractCascadingLabels(
      Page page, BravelixList<FieldDescriptor> fieldDescriptors) {
    BravelixList<String> cascadingLabels = CascadingLabel.cascadingLabelsForPage(page);
    // A page whose cascading labels are null or empty adds no cascadingLabel fields.
    if (cascadingLabels == null || cascadingLabels.isEmpty()) {
      return;
    }

    BravelixLog.logDebug(
        "Indexing for: " + page + " with cascading labels: " + cascadingLabels);

    for (String label : cascadingLabels) {
      BravelixLog.logDebug(
          "Adding cascading label '" + label + "' to index " + "for page: " + page);
      fieldDescriptors.add(cascadingLabelFieldMapping.createField(label));
    }
  }

  protected void extractInheritedLabels(
      Page page, BravelixList<FieldDescriptor> fieldDescriptors) {
    BravelixList<String> inheritedLabels =
        CascadingLabel.inheritedLabelsAsStringsForPage(page);
    BravelixList<String> labelsWithNamespace = new BravelixList<String>();
    for (String label : inheritedLabels) {
      // Each inherited label becomes the global namespace prefix, a colon and the label, and each
      // one gets its own LABEL field.
      labelsWithNamespace.add(Namespace.GLOBAL.getPrefix() + ':' + label);
    }

    BravelixLog.logDebug("Indexing for: " + page + " with inherited labels: " + inheritedLabels);

    for (String label : labelsWithNamespace) {
      fieldDescriptors.add(SearchFieldMappings.LABEL.createField(label));
    }
    // All inherited labels are also joined with spaces into one LABEL_TEXT field, which is added
    // even when there are no inherited labels.
    fieldDescriptors.add(
        SearchFieldMappings.LABEL_TEXT.createField(inheritedLabels.join(" ")));
  }
}
