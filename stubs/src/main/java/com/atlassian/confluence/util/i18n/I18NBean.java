/*
 * Stand-in for the host's texts: the i18n properties the plug-in descriptor names, formatted with
 * MessageFormat when given arguments; a key with no text answers itself.
 */
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.Properties;

public class I18NBean {

	private final Properties texts = new Properties();

	public void addTexts(Properties properties) {
		texts.putAll(properties);
	}

	public String getText(String key) {
		return key == null ? null : texts.getProperty(key, key);
	}

	public String getText(String key, Object[] arguments) {
		return arguments == null || arguments.length == 0 ? getText(key) : MessageFormat.format(getText(key), arguments);
	}
}
