/*
 * Shared state for the targeted search actions: a lazily built list of modified-date choices, the
 * space category names, and a result string that subclasses fill through setResult and templates
 * read through getResultHTML.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.service.DateRangeEnum;
import com.atlassian.core.util.PairType;
import com.bravelix.core.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.targetedsearch.model.SearchSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all Bravelix Targeted Search actions
 */
@AnonymousSiteAccess
public class AbstractTargetedSearchAction extends BravelixActionSupport {

	/**
	 * Filled on the first getDateRanges call; 5 is only the starting capacity, since the built
	 * list holds eight entries.
	 */
	protected List<PairType> dateRanges = new ArrayList<PairType>(5);
	protected String result;

	/**
	 * @return configured space categories
	 */
	public List<String> getAllSpaceCategories() {
		// Only the label names are kept, for display.
		List<String> categories = new ArrayList<String>();
		for (Label label : Confluence.getSpaceCategories()) {
			categories.add(label.getName());
		}
		return categories;
	}

	/**
	 * @return list of possible modified date ranges
	 */
	public List<PairType> getDateRanges() {
		// A non-empty list means it was already built for this action instance, so the entries are
		// not appended a second time.
		if(dateRanges.size() != 0) {
			return dateRanges;
		}
		// The first entry pairs a null range with the any-date text, so choosing it carries no
		// date range.
		dateRanges.add(new PairType(null, Confluence.getText("modified.any.date")));
		dateRanges.add(new PairType(DateRangeEnum.LASTDAY, Confluence.getText("modified.today")));
		dateRanges.add(new PairType(DateRangeEnum.LASTTWODAYS, Confluence.getText("modified.yesterday")));
		dateRanges.add(new PairType(DateRangeEnum.LASTWEEK, Confluence.getText("modified.lastweek")));
		dateRanges.add(new PairType(DateRangeEnum.LASTMONTH, Confluence.getText("modified.lastmonth")));
		dateRanges.add(new PairType(DateRangeEnum.LASTSIXMONTHS, Confluence.getText("modified.lastsixmonths")));
		dateRanges.add(new PairType(DateRangeEnum.LASTYEAR, Confluence.getText("modified.lastyear")));
		dateRanges.add(new PairType(DateRangeEnum.LASTTWOYEARS, Confluence.getText("modified.lasttwoyears")));
		return dateRanges;
	}

	/**
	 * @return the search results html
	 */
	public String getResultHTML() {
		return result;
	}

	/**
	 * @return true if rich links in search results are disabled
	 */
	public boolean isRichLinksDisabled() {
		// Read from the search settings on each call rather than stored on the action.
		return SearchSettings.isRichLinksDisabled();
	}

	public void setResult(String result) {
		this.result = result;
	}

}
