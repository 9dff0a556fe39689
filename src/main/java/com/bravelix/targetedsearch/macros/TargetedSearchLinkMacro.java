/*
 * Renders the targeted search link macro. After validating filter groups and initialising the
 * shared Velocity context, it passes the template this macro and a tag-stripped link title. It
 * also passes a show-as-button flag and the search-query parameter as queryString. The title
 * defaults to a message key when link-title is not given.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 * Class to support the search link macro.
 */
public class TargetedSearchLinkMacro extends AbstractFacetAwareMacro {
	protected static final String LINK_TITLE_PARAM = "link-title";
	protected static final String SEARCH_QUERY_PARAM = "search-query";
	protected static final String SHOW_AS_BUTTON_PARAM = "show-as-button";

	/**
	 * Template variable names, distinct from the parameter names above.
	 */
	protected static final String QUERY_STRING = "queryString";
	protected static final String LINK_TITLE_HTML = "linkTitleHTML";

	protected static final String SEARCH_TEXT = "com.bravelix.targetedsearch.macros.search";
	protected static final String TEMPLATE = "targeted-search/templates/targeted-search-link.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		validateFilterGroups(macroContext);
		initializeVelocityContext(macroContext);

		macroContext.velocityContextAdd("action", this);
		macroContext.velocityContextAdd(LINK_TITLE_HTML, getLinkTitleParam(macroContext));
		macroContext.velocityContextAdd(SHOW_AS_BUTTON_PARAM, getShowAsButton(macroContext));
		macroContext.velocityContextAdd(QUERY_STRING, getSearchQuery(macroContext));

		return renderTemplate(TEMPLATE, macroContext);
	}

	// LINK-TITLE

	protected String getLinkTitleParam(BravelixMacroContext macroContext) {
		// The raw value is read and then passed through removeTags. When link-title is absent, the
		// message key SEARCH_TEXT is the value stripped and returned.
		String linkTitle = macroContext.unsafeStringValue(LINK_TITLE_PARAM, SEARCH_TEXT);
		return BravelixString.removeTags(linkTitle);
	}

	// QUERY

	protected String getSearchQuery(BravelixMacroContext macroContext) {
		// Returned without further processing and stored as queryString.
		return macroContext.stringValue(SEARCH_QUERY_PARAM);
	}

	// BUTTON

	protected boolean getShowAsButton(BravelixMacroContext macroContext) {
		return macroContext.booleanValue(SHOW_AS_BUTTON_PARAM);
	}
}
