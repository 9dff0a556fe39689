/* Stand-in for the host's uploaded file about to become an attachment. */
package com.atlassian.confluence.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Confluence's AttachmentResource is an interface; this stub is a file-backed class.
 */
public class AttachmentResource {

	private final File file;
	private final String filename;
	private final String contentType;

	public AttachmentResource(File file, String filename, String contentType) {
		this.file = file;
		this.filename = filename;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFilename() {
		return filename;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
