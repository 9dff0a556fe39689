/* Stand-in for the host's failure to read storage-format XHTML. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {

	public XhtmlException(String message) {
		super(message);
	}
}
