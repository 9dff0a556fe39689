/*
 * Declares how a changed value on a page is written to an audit log.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.pages.AbstractPage;

public interface AuditLogInterface {

  void addEntry(AbstractPage page, String valueName, String newValue,
      String oldValue, String category, String summary);
}
