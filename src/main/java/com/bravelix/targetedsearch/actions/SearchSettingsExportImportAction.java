/*
 * Lets users who can edit the taxonomy move search settings out and in as a TSV file.
 * exportSettings() has SearchSettingsExporter build the text, writes it to a fixed name in the
 * Confluence temp directory and stores a download path for the view. uploadSettings() passes each
 * uploaded file to a new SearchSettingsImporter and turns its errors into action errors.
 * validate() adds a permission error when the taxonomy can't be edited.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.targetedsearch.model.SearchSettingsExporter;
import com.bravelix.targetedsearch.model.SearchSettingsImporter;
import com.bravelix.targetedsearch.model.TargetedSearch;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.struts2.action.ServletRequestAware;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Used both to export and import search settings.
 */
public class SearchSettingsExportImportAction extends AbstractTargetedSearchAdminAction
	implements ServletRequestAware {

	/**
	 * Every export writes to this same file name in the Confluence temp directory.
	 */
	private final static String SETTINGS_FILENAME = "targeted-search-settings.tsv";
	protected HttpServletRequest servletRequest;
	protected String downloadPath;

	@PermittedMethods( { HttpMethod.GET })
	public String execute() {

		return "success";
	}

	// EXPORT

	@PermittedMethods( { HttpMethod.GET })
	public String exportSettings() throws Exception {

		File dataFile = BravelixFile.getConfluenceTempDirectoryPath(SETTINGS_FILENAME);

		SearchSettingsExporter exporter = new SearchSettingsExporter();
		exporter.prepareExport();
		BravelixFile.write(exporter.getBuilder().toString(), dataFile);

		String contentType = "application/tsv";
		// The content type travels on the download path as a query parameter, giving <prepared
		// path>?contentType=application/tsv.
		setDownloadPath(
			BravelixFile.prepareDownloadPath(dataFile.getPath()) +
				"?contentType=" + contentType);
		BravelixFile.allowUserToDownload(dataFile);
		return "success";
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	/**
	 * Each error is both logged at debug level and added as an action error, and uploadSettings()
	 * relies on the second to decide whether to return error.
	 */
	protected void logActionError(String error) {

		BravelixLog.logDebug(error);
		addActionError(error);
	}

	protected void logActionErrors(List<String> errors) {

		for (String error : errors) {
			logActionError(error);
		}
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	// IMPORT

	@PermittedMethods( { HttpMethod.POST })
	public String uploadSettings() throws Exception {
		for (Iterator<String> iterator = Collections.list(
			getMultiPartRequest().getFileParameterNames()).iterator(); iterator
				.hasNext();) {
			String parameterName = iterator.next();
			UploadedFile[] files =
				getMultiPartRequest().getFiles(parameterName);
			for (int i = 0; i < files.length; i++) {
				// Null entries are skipped, but i still indexes the matching entry in
				// getFileNames().
				if (files[i] == null) {
					continue;
				}
				UploadedFile uploadedFile = files[i];
				String filename =
					getMultiPartRequest().getFileNames(parameterName)[i];
				BravelixLog.log("Uploading: " + uploadedFile.getAbsolutePath());
				SearchSettingsImporter importer = new SearchSettingsImporter();
				importer.importSettings(uploadedFile);
				// An importer's errors don't stop the loop, so later files are still imported and
				// every file's errors are collected.
				logActionErrors(importer.getErrors());
			}
		}
		// Any action error, including one added by validate(), gives the error result.
		if (!getActionErrors().isEmpty()) {
			return "error";
		}
		return "success";
	}

	@Override
	public void validate() {

		if (!TargetedSearch.canEditTaxonomy()) {
			addActionError(Confluence.getText("config.insufficient.permissions"));

		}
	}

	@Override
	public void withServletRequest(HttpServletRequest httpServletRequest) {
		servletRequest = httpServletRequest;
	}

}
