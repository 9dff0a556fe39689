/* Stand-in for the host's content entity: an id, a title, a storage-format body, labels and dates. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContentEntityObject implements Labelable {

	private long id;
	private String title;
	private String bodyAsString = "";
	private String creatorName;
	private Date creationDate = new Date();
	private Date lastModificationDate = new Date();
	private final List<Label> labels = new CopyOnWriteArrayList<Label>();

	public abstract String getType();

	public abstract String getUrlPath();

	public String getBodyAsString() {
		return bodyAsString;
	}

	public ContentId getContentId() {
		return ContentId.of(id);
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public String getDisplayTitle() {
		return getTitle();
	}

	public long getId() {
		return id;
	}

	public String getIdAsString() {
		return Long.toString(id);
	}

	@Override
	public List<Label> getLabels() {
		return labels;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setBodyAsString(String bodyAsString) {
		this.bodyAsString = bodyAsString;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastModificationDate(Date lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((ContentEntityObject) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return getType() + ": " + getTitle() + " (" + id + ")";
	}
}
