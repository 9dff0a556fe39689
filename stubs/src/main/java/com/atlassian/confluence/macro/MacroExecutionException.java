/* Stand-in for the host's macro failure; the host shows its message in place of the macro. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {

	public MacroExecutionException(String message) {
		super(message);
	}
}
