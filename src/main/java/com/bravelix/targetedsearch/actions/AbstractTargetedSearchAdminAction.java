package com.bravelix.targetedsearch.actions;

import com.bravelix.core.confluence.Confluence;

/**
 * Base class for actions that can be executed by administrators only.
 */
public class AbstractTargetedSearchAdminAction extends
		AbstractTargetedSearchAction {

	@Override
	public void validate() {
		super.validate();
		// An action error fails Struts validation, so the workflow stops before execute for
		// non-administrators.
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(Confluence
					.getText("config.insufficient.permissions"));
		}
	}

}
