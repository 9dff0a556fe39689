/*
 * Renders the targeted search field. It passes the template this macro, the current page, a
 * live-results limit that defaults to 15, and a placeholder that defaults to a message key. It
 * also passes a replaceDefault flag read from the replace-default parameter. Filter groups are
 * validated and the shared Velocity context is initialised before these values are added.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;

import java.util.Map;

public class TargetedSearchFieldMacro extends AbstractFacetAwareMacro {
	protected static final String TEMPLATE = "targeted-search/templates/targeted-search-field.vm";
	protected static final String MAX_LIVE_RESULTS_KEY = "max-live-results";
	protected static final String PLACEHOLDER_TEXT_KEY = "placeholder-text";
	/**
	 * Applies when max-live-results is not set.
	 */
	protected static final int DEFAULT_MAX_LIVE_RESULTS = 15;
	protected static final String REPLACE_DEFAULT_SEARCH_KEY = "replace-default";
	/**
	 * A message key rather than display text, passed through unchanged as the placeholder-text
	 * value.
	 */
	protected static final String DEFAULT_PLACEHOLDER = "search.name";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		validateFilterGroups(macroContext);
		initializeVelocityContext(macroContext);

		macroContext.velocityContextAdd("action", this);
		macroContext.velocityContextAdd("page", macroContext.getPage());
		macroContext.velocityContextAdd(MAX_LIVE_RESULTS_KEY, getMaxLiveResults(macroContext));
		macroContext.velocityContextAdd(PLACEHOLDER_TEXT_KEY,
				macroContext.stringValue(PLACEHOLDER_TEXT_KEY, DEFAULT_PLACEHOLDER));

		// TargetedSearchFieldMacro specific
		macroContext.velocityContextAdd("replaceDefault", getReplaceDefault(macroContext));
		return renderTemplate(TEMPLATE, macroContext);
	}

	// TargetedSearchFieldMacro specific
	protected int getMaxLiveResults(BravelixMacroContext macroContext) {
		// The template receives this value under the same max-live-results name that the parameter
		// uses.
		return macroContext.integerValue(MAX_LIVE_RESULTS_KEY, DEFAULT_MAX_LIVE_RESULTS);
	}

	// TargetedSearchFieldMacro specific
	protected boolean getReplaceDefault(BravelixMacroContext macroContext) {
		return macroContext.booleanValue(REPLACE_DEFAULT_SEARCH_KEY);
	}
}
