/* Stand-in for the host's random text. */
package com.atlassian.core.util;

import java.security.SecureRandom;

public class RandomGenerator {

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return builder.toString();
	}
}
