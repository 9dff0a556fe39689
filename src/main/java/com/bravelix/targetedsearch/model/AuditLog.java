/*
 * Records a change on a page in the platform audit service, using the AuditService that Spring
 * supplies through the setter.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;

public class AuditLog implements AuditLogInterface {

  @ComponentImport
  protected AuditService auditService;

  @Override
  public void addEntry(AbstractPage page, String valueName, String newValue,
      String oldValue, String category, String summary) {
    // ChangedValue takes the old value before the new one, the reverse of this method's parameter
    // order.
    ChangedValue changedValue = new ChangedValue(valueName, oldValue, newValue);
    // The event's action and category are the fixed strings shown, and the page is named as the
    // affected object by its toString, type and id.
    AuditEvent event =
        AuditEvent.builder("Cascading label added", "Targeted Search",
            CoverageLevel.BASE)
            .affectedObject(
                AuditResource.builder(page.toString(), page.getType())
                    .id(page.getIdAsString()).build()).changedValue(
                changedValue).build();
    getAuditService().audit(event);
  }

  public AuditService getAuditService() {
    return this.auditService;
  }

  @Autowired
  public void setAuditService(AuditService auditService) {
    this.auditService = auditService;
  }
}
