/* Stand-in for the host's renderer helper: wiki emphasis marks and tags taken out of text. */
package com.atlassian.renderer.util;

public class RendererUtil {

	public static String stripBasicMarkup(String text) {
		return text == null ? "" : text.replaceAll("<[^>]*>", "").replaceAll("(^|\\s)[*_+\\-^~]+|[*_+\\-^~]+(\\s|$)", "$1$2");
	}
}
