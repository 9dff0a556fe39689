package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 * One macro call: its parameters, the page it is rendered on, and the velocity context its
 * template gets, which holds that page as "content".
 */
public class BravelixMacroContext {

	protected Map<String, String> parameters;
	protected String body;
	protected ConversionContext conversionContext;
	protected Map<String, Object> velocityContext;

	@SuppressWarnings("unchecked")
	public BravelixMacroContext(Map parameters, String body, ConversionContext conversionContext) {
		this.parameters = parameters;
		this.body = body;
		this.conversionContext = conversionContext;
		this.velocityContext = MacroUtils.defaultVelocityContext();
		velocityContext.put("content", getPage());
	}

	public boolean booleanValue(String key) {
		return Boolean.parseBoolean(BravelixString.trimToString(parameters.get(key)));
	}

	/**
	 * Comma-separated entries, trimmed, in a list the caller may change.
	 */
	public BravelixList<String> commaSeparatedListValue(String key) {
		return BravelixString.splitCommaSeparated(parameters.get(key));
	}

	/**
	 * The page or blog post being rendered; for an attachment, the page holding it.
	 */
	public AbstractPage getPage() {
		ContentEntityObject entity = conversionContext == null ? null : conversionContext.getEntity();
		if (entity instanceof Attachment) {
			entity = ((Attachment) entity).getContainer();
		}
		return entity instanceof AbstractPage ? (AbstractPage) entity : null;
	}

	public Space getSpace() {
		AbstractPage page = getPage();
		if (page != null) {
			return page.getSpace();
		}
		return conversionContext == null ? null : Confluence.getSpace(conversionContext.getSpaceKey());
	}

	public Map<String, Object> getVelocityContext() {
		return velocityContext;
	}

	public boolean hasStringValue(String key) {
		return BravelixString.isSet(parameters.get(key));
	}

	public int integerValue(String key, int defaultValue) {
		try {
			return Integer.parseInt(BravelixString.trimToString(parameters.get(key)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public boolean isPreviewContext() {
		return conversionContext != null && ConversionContext.PREVIEW.equals(conversionContext.getOutputType());
	}

	/**
	 * Entries separated by commas or white space.
	 */
	public BravelixList<String> listValue(String key) {
		return BravelixString.splitCommaOrSpaceSeparated(parameters.get(key));
	}

	/**
	 * A page named as "SPACEKEY:Title", or by its title in the current space.
	 */
	public AbstractPage pageFromValue(String key) {
		String value = BravelixString.trimToNull(parameters.get(key));
		if (value == null) {
			return null;
		}
		int colon = value.indexOf(':');
		String spaceKey = colon < 0 ? (getSpace() == null ? null : getSpace().getKey()) : value.substring(0, colon);
		return Confluence.getPage(spaceKey, value.substring(colon + 1));
	}

	/**
	 * The value with HTML escaped; "" when unset.
	 */
	public String stringValue(String key) {
		return stringValue(key, "");
	}

	public String stringValue(String key, String defaultValue) {
		return BravelixString.escapeXML(unsafeStringValue(key, defaultValue));
	}

	/**
	 * The value as written, markup included.
	 */
	public String unsafeStringValue(String key, String defaultValue) {
		String value = parameters.get(key);
		return BravelixString.isSet(value) ? value.trim() : defaultValue;
	}

	public void velocityContextAdd(String key, Object value) {
		velocityContext.put(key, value);
	}
}
