/*
 * Keeps a list of cascading labels for each Confluence page in a content property and turns them
 * into Filter objects that descendant pages inherit. Saving the list re-queues the page for
 * indexing. Through cascadingLabelsChangedOnPage and labelAddedToPage, it also starts a background
 * thread per saved label that re-queues each descendant. Inherited filters come from walking the
 * page's ancestors and looking each ancestor's labels up in Filter's label map. Only Page
 * instances take part: for other AbstractPage types the mutators return early and inheritance
 * returns an empty list.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CascadingLabel {
	/**
	 * The same name is used both as the content-property key and as the older metadata key read by
	 * convertCascadingLabelsMetaData.
	 */
	protected static final String CASCADING_LABELS = "cascadingLabels";
	protected static final String DELIMITER = ",";

	/**
	 * Merging into a set drops duplicates, so adding labels a and b to a page holding [b, c] saves
	 * three labels, in set order rather than insertion order.
	 */
	static public void addCascadingLabelToPage(AbstractPage page, String labelString) {
		if (!(page instanceof Page)) return;
		Set<String> labels = new HashSet<String>();
		labels.addAll(cascadingLabelsForPage(page));
		labels.addAll(BravelixString.split(labelString));
		BravelixList<String> labelList = new BravelixList<String>(labels);
		saveCascadingLabels(page, labelList);
	}
	
	static public boolean canCascadeLabels(String spaceKey) {
		return Confluence.canAdministerSpace(spaceKey)
				|| Confluence.isGroupMember(userGroupsWithCascadePermission());
	}
	
	/**
	 * Labels that match no configured filter are skipped, so the result can be shorter than the
	 * stored label list.
	 */
	public static BravelixList<Filter> cascadingFiltersForPage(AbstractPage page) {
		BravelixList<Filter> filters = new BravelixList<Filter>();
		for (String label: cascadingLabelsForPage(page)) {
			Filter filter = Filter.getFilterByLabel(label);
			if (filter != null) filters.add(filter);
		}
		return filters;
	}
	
	static public void cascadingLabelsChangedOnPage(AbstractPage page, List<String> labels) {
		if (!(page instanceof Page)) return;
		for (String label: labels) {
			labelAddedToPage(page, label);
		}
	}
	
	static public BravelixList<String> cascadingLabelsForPage(AbstractPage page) {
		return Confluence.getContentPropertyList(page, CASCADING_LABELS);
	}
	
	/**
	 * Moves the older comma-delimited metadata value into the content property; saving before
	 * removing keeps the labels if the removal fails. Unlike saveCascadingLabels, this queues no
	 * reindex.
	 */
	protected static void convertCascadingLabelsMetaData(AbstractPage page) {
		if (!(page instanceof Page)) return;
		String metadata = Confluence.getMetaData(page, CASCADING_LABELS);
		if (!BravelixString.isSet(metadata)) return;
		Confluence.saveContentProperty(page, CASCADING_LABELS, BravelixString.split(metadata, DELIMITER));
		Confluence.removeMetaData(page, CASCADING_LABELS);
	}
	
	static public boolean hasCascadingLabelsForPage(AbstractPage page) {
		return !cascadingLabelsForPage(page).isEmpty();
	}
	
	/**
	 * Each ancestor's cascading filters are appended in the order getAncestors returns them; the
	 * page itself is skipped in case that list includes it.
	 */
	static public BravelixList<Filter> inheritedLabelsForPage(AbstractPage page) {
		BravelixList<Filter> filters = new BravelixList<Filter>();
		if (!(page instanceof Page)) return filters;
		for (Page ancestor : Confluence.getAncestors(page)) {
			if (ancestor.equals(page)) continue;
			filters.addAll(cascadingFiltersForPage(ancestor));
		}
		return filters;
	}
	
	static public BravelixList<String> inheritedLabelsAsStringsForPage(AbstractPage page) {
		BravelixList<String> labels = new BravelixList<String>();
		for (Filter filter : inheritedLabelsForPage(page)) {
			labels.add(filter.getLabel());
		}
		return labels;
	}
	
	/**
	 * Reindexing starts only when the label is one of the page's cascading labels; any other label
	 * starts nothing.
	 */
	static public void labelAddedToPage(AbstractPage page, String label) {
		if (!(page instanceof Page)) return;
		if (cascadingLabelsForPage(page).contains(label)) { 
			// reindex descendants in background
			Runnable reindexer = new AddPageToIndexerRunnable((Page)page);
			(new Thread(reindexer)).start();
		}
	}
	
	static public void labelRemovedFromPage(AbstractPage page, String label) {
		if (!(page instanceof Page)) return;
		// The label is taken out of the cascading list before the descendant thread starts, so
		// descendants are re-queued after the list no longer holds it.
		if (cascadingLabelsForPage(page).contains(label)) { 
			removeCascadingLabelFromPage(page, label);
			// reindex descendants in background
			Runnable reindexer = new AddPageToIndexerRunnable((Page)page);
			(new Thread(reindexer)).start();
		}
	}
	
	static public void removeCascadingLabelFromPage(AbstractPage page, String label) {
		if (!(page instanceof Page)) return;
		BravelixList<String> labels = cascadingLabelsForPage(page);
		// remove takes out one occurrence per call, so the loop clears every copy stored in the
		// list.
		while (labels.contains(label)) {
			labels.remove(label);
		}
		saveCascadingLabels(page, labels);
	}
	
	static public void saveCascadingLabels(AbstractPage page, BravelixList<String> labels) {
		Confluence.saveContentProperty(page, CASCADING_LABELS, labels);
		// The page's own cascading-label field is re-indexed now. Every saved label is in the list
		// just stored, so this also starts one descendant reindex thread per label.
		Confluence.addAbstractPageToIndexQueueForUpdate(page, false);
		cascadingLabelsChangedOnPage(page, labels);
	}
	
	static public void saveUserGroupsWithCascadePermission(List<String> usergroups) {
		// Groups are stored as one comma-joined string under the global key, e.g. [admins,
		// editors] becomes "admins,editors", and userGroupsWithCascadePermission splits it back on
		// the same delimiter.
		BravelixDataStore.setString("", "cascadingLabelUserGroups", new BravelixList<String>(usergroups).join(DELIMITER));	
	}
	
	static public List<String> userGroupsWithCascadePermission() {
		return BravelixString.split(BravelixDataStore.getString("", "cascadingLabelUserGroups"), DELIMITER);	
	}
	
	// helper classes

	protected static class AddPageToIndexerRunnable implements Runnable {
		protected Page page;
		public AddPageToIndexerRunnable(Page page) {
			this.page = page;
		}
		@Override
		public void run() {
			for (Page descendant : Confluence.getDescendants(page)) {
				Confluence.addAbstractPageToIndexQueueForUpdate(descendant, false);
			}
		}
	}

}
