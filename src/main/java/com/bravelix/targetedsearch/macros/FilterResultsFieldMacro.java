/*
 * Renders the filter results field as a block, passing the template a placeholderText value. When
 * placeholder-text is not given, it falls back to a bundled message key.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class FilterResultsFieldMacro extends BravelixNoBodyMacro {
	protected static final String PLACEHOLDER_TEXT_PARAM = "placeholder-text";

	public static final String TEMPLATE_NAME = "targeted-search/templates/filter-results-field.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		// The base macro's execute runs first, and then a fresh context is built from the same
		// parameters.
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		// Placeholder text key can be explicitly set
		macroContext.velocityContextAdd("placeholderText", macroContext.stringValue(
				PLACEHOLDER_TEXT_PARAM, "com.bravelix.targetedsearch.filter-results-field.placeholder.default"));

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
}
