/* Stand-in for the host's callback for each macro found in storage-format XHTML. */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
	void handle(MacroDefinition macroDefinition);
}
