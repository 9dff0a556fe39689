/*
 * Provides static accessors for the search panel's settings in the data store. These cover three
 * tooltips, a help link, search macro parameters and the groups allowed to edit the taxonomy. Each
 * tooltip getter returns the stored text when one is set, and otherwise the localized default for
 * its key. Editor groups and macro parameters are stored as single comma-separated strings and
 * split on read. canEditTaxonomy combines the administrator check with membership in the stored
 * groups, and isLicensed reads the plugin license manager.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.List;

public class TargetedSearch {
	protected static final String DEFAULT_FILTERS_TOOLTIP_KEY = "com.bravelix.targetedsearch.search.panel.default.tooltip";
	protected static final String ALL_FILTERS_TOOLTIP_KEY = "com.bravelix.targetedsearch.search.panel.all.tooltip";
	protected static final String ANY_FILTERS_TOOLTIP_KEY = "com.bravelix.targetedsearch.search.panel.any.tooltip";
	protected static final String DELIMITER = ",";

	/**
	 * Confluence administrators always pass. Other users pass only by belonging to one of the
	 * stored editor groups.
	 */
	public static boolean canEditTaxonomy() {
		return Confluence.isConfluenceAdministrator()
				|| Confluence.isGroupMember(taxonomyEditorUserGroups());
	}

	public static String getAllFiltersTooltip() {
		String tooltip = BravelixDataStore.getString("",
				"allFiltersTooltip");
		// Storing an empty tooltip brings back the localized default, because only a set value
		// overrides it.
		return BravelixString.isSet(tooltip) ? tooltip : Confluence.getText(ALL_FILTERS_TOOLTIP_KEY);
	}

	public static String getAnyFiltersTooltip() {
		String tooltip = BravelixDataStore.getString("",
				"anyFiltersTooltip");
		return BravelixString.isSet(tooltip) ? tooltip : Confluence.getText(ANY_FILTERS_TOOLTIP_KEY);
	}

	public static String getDefaultFiltersTooltip() {
		String tooltip = BravelixDataStore.getString("",
				"defaultFiltersTooltip");
		return BravelixString.isSet(tooltip) ? tooltip : Confluence.getText(DEFAULT_FILTERS_TOOLTIP_KEY);
	}

	public static String getMoreHelpLink() {
		return BravelixDataStore.getString("",
				"moreSearchHelpLink");
	}

	public static String getSearchMacroParameters() {
		return BravelixDataStore.getString("",
				"searchMacroParameters");
	}

	/**
	 * Splits the stored text on commas, so "a,b" gives [a, b].
	 */
	public static BravelixList<String> getSearchMacroParametersList() {
		return BravelixString.splitCommaSeparated(getSearchMacroParameters());
	}

	/**
	 * A missing license and a license carrying an error both count as unlicensed. Only an
	 * error-free license is then judged by its active flag.
	 */
	public static boolean isLicensed(PluginLicenseManager pluginLicenseManager) {
		if (pluginLicenseManager.getLicense().isDefined()) {
			PluginLicense license = pluginLicenseManager.getLicense().get();
			if (license.getError().isDefined()) {
				return false;
			} else {
				return license.isActive();
			}
		} else {
			return false;
		}
	}

	public static void saveAllFiltersTooltip(String tooltip) {
		BravelixDataStore.setString("",
				"allFiltersTooltip", tooltip);
	}

	public static void saveAnyFiltersTooltip(String tooltip) {
		BravelixDataStore.setString("",
				"anyFiltersTooltip", tooltip);
	}

	public static void saveDefaultFiltersTooltip(String tooltip) {
		BravelixDataStore.setString("",
				"defaultFiltersTooltip", tooltip);
	}

	public static void saveMoreHelpLink(String moreHelpLink) {
		BravelixDataStore.setString("",
				"moreSearchHelpLink", moreHelpLink);
	}

	public static void saveSearchMacroParameters(String searchMacroParameters) {
		BravelixDataStore.setString("",
				"searchMacroParameters", searchMacroParameters);
	}

	/**
	 * Names are joined with DELIMITER, and taxonomyEditorUserGroups splits on the same string, so
	 * both methods must keep the same separator.
	 */
	public static void saveTaxonomyEditorUserGroups(List<String> usergroups) {
		BravelixDataStore.setString("",
				"taxonomyEditorUserGroups",
				new BravelixList<String>(usergroups).join(DELIMITER));
	}

	public static List<String> taxonomyEditorUserGroups() {
		return BravelixString.split(BravelixDataStore.getString("",
				"taxonomyEditorUserGroups"), DELIMITER);
	}
}
