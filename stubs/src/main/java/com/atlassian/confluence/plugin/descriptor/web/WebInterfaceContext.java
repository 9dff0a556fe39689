/* Stand-in for the host's context of a web fragment: the page, space and user it is shown for. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface WebInterfaceContext {

	ConfluenceUser getCurrentUser();

	AbstractPage getPage();

	Space getSpace();

	String getSpaceKey();
}
