/* Stand-in for the host's HTTP methods that an action method may permit. */
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
	GET, POST, PUT, DELETE
}
