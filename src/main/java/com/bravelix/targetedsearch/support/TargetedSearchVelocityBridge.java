/*
 * Exposes static helpers for lozenge markup, taxonomy permission, help link, license check,
 * rich-link setting and query URL-encoding as instance methods on one injectable bean, each
 * forwarding its arguments unchanged. The only state is the license manager, set once by the
 * constructor and read by the license check.
 */
package com.bravelix.targetedsearch.support;

import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.targetedsearch.model.CQLComposer;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.SearchSettings;
import com.bravelix.targetedsearch.model.TargetedSearch;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class TargetedSearchVelocityBridge {

	protected PluginLicenseManager pluginLicenseManager;

	/**
	 * The license manager arrives through constructor injection, imported from the host
	 * application's services.
	 */
	@Inject
	public TargetedSearchVelocityBridge(
			@ConfluenceImport PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	public String auiLabelLozengeHTML(
			String dataId, String displayString, String classes,
			String attributes, boolean closeable) {

		return Confluence.auiLabelLozengeHTML(dataId, displayString, classes,
				attributes, closeable);
	}

	public boolean canEditTaxonomy() {
		return TargetedSearch.canEditTaxonomy();
	}

	public String getMoreHelpLink() {
		return TargetedSearch.getMoreHelpLink();
	}

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	public String humanizeLabel(String labelName) {
		Filter filter = Filter.getFilterByLabel(labelName);
		// When no filter matches the label, the raw label name is returned, so an unknown label
		// such as "foo" displays as "foo".
		return (filter != null) ? filter.getDisplayName() : labelName;
	}

	public boolean isLicensed() {
		BravelixLog.logDebug("targetd search license manager is "
				+ pluginLicenseManager);
		// The check reads the manager through the getter, so a subclass overriding it changes
		// which manager is checked.
		return TargetedSearch.isLicensed(getPluginLicenseManager());
	}

	public boolean isRichLinksDisabled() {
		return SearchSettings.isRichLinksDisabled();
	}

	public String urlEncodedQuery(String query) {
		return CQLComposer.urlEncodedQuery(query);
	}
}
