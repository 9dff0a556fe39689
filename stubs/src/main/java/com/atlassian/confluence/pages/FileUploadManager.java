/* Stand-in for the host's file upload manager: stores an uploaded file as an attachment of the content. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileUploadManager {

	private final AttachmentManager attachmentManager;
	private final ConfluenceIndexer confluenceIndexer;

	public FileUploadManager(AttachmentManager attachmentManager, ConfluenceIndexer confluenceIndexer) {
		this.attachmentManager = attachmentManager;
		this.confluenceIndexer = confluenceIndexer;
	}

	public void storeResource(AttachmentResource resource, ContentEntityObject content) {
		// Each call adds a new attachment even when the content has one of that file name; the
		// host stores a new version of it.
		Attachment attachment = new Attachment();
		attachment.setTitle(resource.getFilename());
		attachment.setMediaType(resource.getContentType());
		attachment.setContainer(content);
		if (AuthenticatedUserThreadLocal.get() != null) {
			attachment.setCreatorName(AuthenticatedUserThreadLocal.get().getName());
		}
		try (InputStream in = resource.getInputStream()) {
			confluenceIndexer.reIndex(attachmentManager.saveAttachment(attachment, in.readAllBytes()));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
