/*
 * Handles a POST that adds the space-separated labels from the request as cascading labels on the
 * current page, then records an audit entry. The validate override adds an action error when the
 * page's space key does not allow cascading labels.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.audit.api.AuditService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.AuditLog;
import com.bravelix.targetedsearch.model.CascadingLabel;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class CascadingLabelsAction extends AbstractTargetedSearchAction {

    protected String labels;
    
    @PermittedMethods(HttpMethod.POST)
    public String add() {
    	CascadingLabel.addCascadingLabelToPage(getPage(), getLabels());
    	// Auditing runs only after the labels are added, so the entry reflects a change already
    	// made.
    	addAuditLogEntry();
        return jsonSuccess();
    }

    protected void addAuditLogEntry() {
		try {
            AuditLog auditLog = new AuditLog();
            auditLog.setAuditService(getAuditService());
            // The detail joins the space-separated labels with commas, so "alpha beta" becomes
            // "alpha, beta".
            auditLog.addEntry(
                getPage(), "cascading label(s) added",
                BravelixString.split(getLabels(), " ").join(", "), "", 
                "Cascading labels", "Cascading label(s) added");
		}
		catch (Exception ex) {
			// Audit failures are only logged, so the request still reports success after labels
			// were added.
			BravelixLog.logError(
			    "Failed to create audit log entry for cascading labels (" + 
			    getLabels() + ") on " + getPage(), 
			    ex);
		}
    }

	@ComponentImport
	protected AuditService auditService;

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	
	public String getLabels() {
        return labels;
    }

    /**
     * This annotation lets Struts bind the request's labels parameter to this setter.
     */
    @StrutsParameter
    public void setLabels(String value) {
        labels = value;
    }

    @Override
    public void validate() {
        super.validate();
        if (!CascadingLabel.canCascadeLabels(getSpaceKey())) {
            addActionError(getText("bravelix.config.insufficient.permissions"));
        }
    }


}
