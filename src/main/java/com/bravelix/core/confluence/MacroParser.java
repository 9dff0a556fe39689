package com.bravelix.core.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds macros in the storage format of a page's body.
 */
public class MacroParser {

	/**
	 * The macros with the given name that set the given parameter, in body order.
	 */
	public static List<MacroDefinition> extractMacros(AbstractPage page, String macroName,
			String parameterName) throws XhtmlException {
		List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
		XhtmlContent xhtmlContent = (XhtmlContent) Confluence.getComponent("xhtmlContent");
		xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new ConversionContext(page),
				macro -> {
					if (macro.getName().equals(macroName) && getStringParameter(macro, parameterName) != null) {
						macros.add(macro);
					}
				});
		return macros;
	}

	public static String getStringParameter(MacroDefinition macro, String parameterName) {
		return macro.getParameters().get(parameterName);
	}
}
