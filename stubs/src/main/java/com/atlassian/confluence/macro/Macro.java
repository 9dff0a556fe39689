/* Stand-in for the host's macro: it turns its parameters and body into output on a page. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

	String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException;

	BodyType getBodyType();

	OutputType getOutputType();

	enum BodyType {
		NONE, PLAIN_TEXT, RICH_TEXT
	}

	enum OutputType {
		BLOCK, INLINE
	}
}
