/*
 * Handles a POST that uploads one or more files to a page and labels each one. validate first
 * records errors when the page is missing or when the user cannot create attachments on it.
 * execute returns "input" for a request that is not multipart. Otherwise it stores each file as an
 * attachment and applies the split labels string to each attachment.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.AttachmentUploadRequest;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class UploadAttachmentsAction extends AbstractTargetedSearchAction {
	protected String labels;
	
	@PermittedMethods( { HttpMethod.POST })
	public String execute() {
		if (getMultiPartRequest() == null) {
			return "input";
		}

		AttachmentUploadRequest uploadRequest = new AttachmentUploadRequest(getMultiPartRequest());

		for (AttachmentResource resource : uploadRequest.getResources()) {
			Confluence.getFileUploadManager().storeResource(resource, getPage());
			// The attachment is looked up again by file name after storing, so that the labels go
			// on the stored attachment.
			Attachment attachment = Confluence.getAttachment(getPage(), resource.getFilename());
			Confluence.addLabels(BravelixString.split(getLabels()), attachment);
		}
		
		return "success";
	}

	public String getLabels() {
		return labels;
	}

	@Override
	public String getSpaceKey() {
		// The space comes from the target page, not from a request parameter.
		return Confluence.getSpaceKey(getPage());
	}
	
	@StrutsParameter
	public void setLabels(String labels) {
		this.labels = labels;
	}
	
	@Override
	public void validate() {
		super.validate();
		
		if (getPage() == null) {
			addActionError(Confluence.getText("com.bravelix.targetedsearch.macros.validation.page.not.found"));
		}
		
		// This check runs even after a missing page has been reported, so both errors can be
		// recorded for the same request.
		if (!Confluence.hasCreatePermission(getPage(), Attachment.class)) {
			addActionError(Confluence.getText("config.insufficient.permissions"));
		}

	}

}
