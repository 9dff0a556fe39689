/* Stand-in for the host's reading of the files of a multipart upload. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.AttachmentResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class AttachmentUploadRequest {

	private final List<AttachmentResource> resources = new ArrayList<AttachmentResource>();

	public AttachmentUploadRequest(MultiPartRequestWrapper request) {
		for (String parameterName : Collections.list(request.getFileParameterNames())) {
			UploadedFile[] files = request.getFiles(parameterName);
			String[] fileNames = request.getFileNames(parameterName);
			String[] contentTypes = request.getContentTypes(parameterName);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i] != null && files[i].isFile()) {
					resources.add(new AttachmentResource((File) files[i].getContent(), fileNames[i], contentTypes[i]));
				}
			}
		}
	}

	public List<AttachmentResource> getResources() {
		return resources;
	}
}
