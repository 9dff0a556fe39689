/*
 * Adds a label to the folksonomy on a POST and answers with JSON; validate records an action error
 * when the page is missing or not editable, and execute reports an error instead of adding when
 * the page already has the label.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.targetedsearch.model.Folksonomy;

import java.util.Collections;

/**
 * Action for adding a new tag to the folksonomy on the search page when editing
 */
public class AddFolksonomyAction extends AbstractFolksonomyAction {

	@PermittedMethods({ HttpMethod.POST })
	public String execute() {

		JSONObject json = new JSONObject();

		if (Confluence.hasLabel(getPage(), getLabel())) {
			json.put("error", getText("com.bravelix.targetedsearch.page.label.exists", 
				Collections.singletonList(getLabel())));
		} else {
			Folksonomy.addLabel(getLabel());
			json.put("success", true);
		}

		// Both branches return success, so the outcome is carried only by the error or success key
		// in the JSON.
		setResult(json.toString());
		return "success";
	}

	@Override
	public void validate() {
		super.validate();
		if (getPage() == null || !Confluence.canEdit(getPage())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
