/*
 * Bundles the requested attachments into a zip with AttachmentsExporter and gives the result page
 * a download path. execute must export first, because the zip file it then reads comes from that
 * export. It appends a contentType query parameter to the prepared path and then lets the user
 * download the file.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.targetedsearch.model.AttachmentsExporter;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class DownloadAttachmentsAction extends AbstractTargetedSearchAction {

	private static final String ZIP_FILENAME = "attachments.zip";

	private static final String ZIP_FILE_PATTERN = "download{0}{1,time,HHmmss}";

	protected List<String> attachmentIds;

	protected String downloadPath;

	@PermittedMethods(HttpMethod.GET)
	public String execute() throws Exception {
		AttachmentsExporter exporter = new AttachmentsExporter(getAttachmentIds());
		exporter.exportAttachments();
		// The path is built from the exported zip file's path, with "?contentType=application/zip"
		// added to the end.
		setDownloadPath(BravelixFile.prepareDownloadPath(exporter.getZipFile().getPath()) + "?contentType=application/zip");
		BravelixFile.allowUserToDownload(exporter.getZipFile());
		return "success";
	}

	public List<String> getAttachmentIds() {
		return attachmentIds;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	@StrutsParameter
	public void setAttachmentIds(List<String> attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

}
