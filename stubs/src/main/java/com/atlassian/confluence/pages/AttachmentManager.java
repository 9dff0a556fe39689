/* Stand-in for the host's attachment manager: attachments in the content store, their data in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentManager {

	private final ContentEntityManager contentEntityManager;
	private final Map<Long, byte[]> data = new ConcurrentHashMap<Long, byte[]>();

	public AttachmentManager(ContentEntityManager contentEntityManager) {
		this.contentEntityManager = contentEntityManager;
	}

	public Attachment getAttachment(ContentEntityObject container, String fileName) {
		for (Attachment attachment : getLatestVersionsOfAttachments(container)) {
			if (attachment.getFileName().equals(fileName)) {
				return attachment;
			}
		}
		return null;
	}

	public Attachment getAttachment(long id) {
		ContentEntityObject entity = contentEntityManager.getById(id);
		return entity instanceof Attachment ? (Attachment) entity : null;
	}

	public InputStream getAttachmentData(Attachment attachment) {
		byte[] bytes = data.get(attachment.getId());
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	/**
	 * Because this stub keeps no versions, every attachment whose container equals the given
	 * content is returned.
	 */
	public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject container) {
		List<Attachment> attachments = new ArrayList<Attachment>();
		for (ContentEntityObject entity : contentEntityManager.getAll()) {
			if (entity instanceof Attachment && ((Attachment) entity).getContainer().equals(container)) {
				attachments.add((Attachment) entity);
			}
		}
		return attachments;
	}

	/**
	 * Stores the attachment with its data; a file of the same name on the same content is
	 * replaced, keeping its id and labels.
	 */
	public Attachment saveAttachment(Attachment attachment, byte[] bytes) {
		// A file of the same name overwrites the stored data in place, and no earlier version is
		// kept, unlike the host, which keeps each earlier file of an attachment as an older
		// version.
		Attachment existing = getAttachment(attachment.getContainer(), attachment.getFileName());
		if (existing != null) {
			existing.setMediaType(attachment.getMediaType());
			existing.setLastModificationDate(attachment.getLastModificationDate());
			attachment = existing;
		}
		contentEntityManager.saveContentEntity(attachment);
		data.put(attachment.getId(), bytes);
		return attachment;
	}
}
