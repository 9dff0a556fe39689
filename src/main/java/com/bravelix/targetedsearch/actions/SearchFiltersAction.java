/*
 * Serves the search filters view over GET, open to anonymous users, with space categories switched
 * on and isMobile() always true.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

@AnonymousSiteAccess
public class SearchFiltersAction extends TargetedSearchAction {

	@PermittedMethods( { HttpMethod.GET })
	@AnonymousSiteAccess
	@Override
	public String execute() {

		setShowSpaceCategories(true);
		return "success";
	}

	public boolean isMobile() {

		return true;
	}
}
