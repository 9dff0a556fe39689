/* Stand-in for the host's web resources of the page being built; the stand-in host serves none, so a requirement changes nothing. */
package com.atlassian.webresource.api.assembler;

public class PageBuilderService {

	public PageBuilderService assembler() {
		return this;
	}

	public void requireWebResource(String key) {
	}

	public PageBuilderService resources() {
		return this;
	}
}
