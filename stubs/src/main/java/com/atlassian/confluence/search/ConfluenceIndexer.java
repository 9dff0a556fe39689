/*
 * Stand-in for the host's search index: a document for each page, blog post and attachment, built
 * from the entity's own labels and text (macro parameters are not body text) and from every
 * registered extractor.
 */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.v2.SearchFieldMappings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfluenceIndexer {

	private final List<Extractor2> extractors = new CopyOnWriteArrayList<Extractor2>();
	private final Map<Long, Document> documents = new ConcurrentHashMap<Long, Document>();

	public void addExtractor(Extractor2 extractor) {
		extractors.add(extractor);
	}

	public Document getDocument(long id) {
		return documents.get(id);
	}

	/**
	 * Indexing runs at once on the caller's thread in this stub, whereas Confluence queues the
	 * entity and indexes it later.
	 */
	public void reIndex(ContentEntityObject entity) {
		// Only pages, blog posts and attachments get a document here, unlike Confluence, which
		// also indexes comments.
		if (!(entity instanceof AbstractPage || entity instanceof Attachment)) {
			return;
		}
		List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		StringBuilder text = new StringBuilder(entity.getTitle()).append(' ')
				.append(entity.getBodyAsString().replaceAll("(?s)<ac:parameter[^>]*>.*?</ac:parameter>", " ")
						.replaceAll("<[^>]*>", " "));
		for (Label label : entity.getLabels()) {
			fields.add(SearchFieldMappings.LABEL.createField(label.toString()));
			text.append(' ').append(label.getName());
		}
		for (Extractor2 extractor : extractors) {
			fields.addAll(extractor.extractFields(entity));
			text.append(' ').append(extractor.extractText(entity));
		}
		documents.put(entity.getId(), new Document(fields, text.toString()));
	}

	/**
	 * What the index holds of one entity.
	 */
	public record Document(List<FieldDescriptor> fields, String text) {

		public List<String> values(String fieldName) {
			List<String> values = new ArrayList<String>();
			for (FieldDescriptor field : fields) {
				if (field.getName().equals(fieldName)) {
					values.add(field.getValue());
				}
			}
			return values;
		}
	}
}
