/*
 * Stand-in for the host's reading of storage-format XHTML: finds each
 * <ac:structured-macro ac:name="..."> with its <ac:parameter ac:name="...">value</ac:parameter>s.
 */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {

	/**
	 * A regular expression stands in for Confluence's XML parsing here, so a macro nested in
	 * another macro's body cuts the outer match off at the inner closing tag.
	 */
	private static final Pattern MACRO = Pattern.compile(
			"<ac:structured-macro\\b[^>]*?ac:name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
	private static final Pattern PARAMETER = Pattern.compile(
			"<ac:parameter\\b[^>]*?ac:name=\"([^\"]*)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);

	public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler)
			throws XhtmlException {
		replaceMacroDefinitions(storage, macro -> {
			handler.handle(macro);
			return "";
		});
	}

	/**
	 * The storage text with each macro replaced by what the function gives for it.
	 */
	public String replaceMacroDefinitions(String storage, Function<MacroDefinition, String> replacement)
			throws XhtmlException {
		if (storage == null) {
			throw new XhtmlException("No storage format to read");
		}
		Matcher matcher = MACRO.matcher(storage);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			Matcher parameter = PARAMETER.matcher(matcher.group(2) == null ? "" : matcher.group(2));
			while (parameter.find()) {
				parameters.put(parameter.group(1), unescape(parameter.group(2).trim()));
			}
			matcher.appendReplacement(result,
					Matcher.quoteReplacement(replacement.apply(new MacroDefinition(matcher.group(1), parameters))));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}
}
