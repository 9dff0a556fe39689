/*
 * Stand-in for the host's highlighting of search hits: each word of the query found in the text
 * is wrapped in <strong class="search-highlight">; a summary is the text around the first hit.
 */
package com.atlassian.confluence.search.summary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HitHighlighter {

	private static final int SUMMARY_LENGTH = 240;

	private final Pattern terms;

	public HitHighlighter(String query) {
		List<String> words = new ArrayList<String>();
		for (String word : (query == null ? "" : query).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(Pattern.quote(word));
			}
		}
		terms = words.isEmpty() ? null : Pattern.compile("\\b(" + String.join("|", words) + ")\\w*", Pattern.CASE_INSENSITIVE);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * About 240 characters of the text, starting a little before the first hit.
	 */
	public String getSummary(String text) {
		if (text == null) {
			return "";
		}
		int start = 0;
		Matcher matcher = terms == null ? null : terms.matcher(text);
		if (matcher != null && matcher.find()) {
			start = Math.max(0, matcher.start() - 40);
		}
		String summary = text.substring(start, Math.min(text.length(), start + SUMMARY_LENGTH));
		return highlightText(summary);
	}

	public String highlightText(String text) {
		if (text == null) {
			return "";
		}
		if (terms == null) {
			return escape(text);
		}
		StringBuilder result = new StringBuilder();
		Matcher matcher = terms.matcher(text);
		int last = 0;
		while (matcher.find()) {
			result.append(escape(text.substring(last, matcher.start())))
					.append("<strong class=\"search-highlight\">").append(escape(matcher.group())).append("</strong>");
			last = matcher.end();
		}
		return result.append(escape(text.substring(last))).toString();
	}
}
