package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.bravelix.core.util.SafeId;

import java.util.Map;

/**
 * A macro without a body that renders a velocity template. Subclasses call execute first, then
 * fill their context and render.
 */
public class BravelixNoBodyMacro implements Macro {

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		return "";
	}

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	/**
	 * An id unique on the rendered page, starting with the prefix.
	 */
	protected String localSafeId(String prefix) {
		return prefix + SafeId.globalSafeId();
	}

	protected String renderTemplate(String templateName, BravelixMacroContext macroContext) {
		return VelocityUtils.getRenderedTemplate(templateName, macroContext.getVelocityContext());
	}
}
