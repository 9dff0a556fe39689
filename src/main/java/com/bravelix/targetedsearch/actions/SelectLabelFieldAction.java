/*
 * Brings a page, or its space, in line with the labels selected from a named filter group.
 * execute() walks the group's filters with subcategories, adds each selected label with its parent
 * labels and removes unselected ones the page has. setSpaceCategory() does the same for space
 * categories once the user is shown to administer the space. The group is looked up once and
 * cached.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class SelectLabelFieldAction extends AbstractTargetedSearchAction {

	protected String filterGroupName;
	protected List<String> labels;
	protected FilterGroup filterGroup;

	@PermittedMethods( { HttpMethod.POST })
	public String execute() {

		for (Filter filter : getFilterGroup().getFiltersWithSubcategories()) {
			boolean hasLabel = Confluence.hasLabel(getPage(), filter.getLabel());
			if (getLabels().contains(filter.getLabel())) {
				if (!hasLabel) {
					Confluence.addLabel(filter.getLabel(), getPage());
				}

				// Parent labels are only added here; a parent that is itself an unselected filter
				// of the group can still be removed in its own pass.
				for (String parentLabel : filter.getParentLabels()) {
					if (!Confluence.hasLabel(getPage(), parentLabel)) {
						Confluence.addLabel(parentLabel, getPage());
					}
				}
			}
			else if (hasLabel) {
				Confluence.removeLabel(filter.getLabel(), getPage());
			}
		}
		return "success";
	}

	@PermittedMethods( { HttpMethod.POST })
	public String setSpaceCategory() throws Exception {

		if (!Confluence.canAdministerSpace(getSpaceKey())) {
			addActionError(Confluence.getText(
				"filterGroupName.insufficient.permissions", new Object[] {
				getFilterGroupName() }));
			return "error";
		}

		// Uses getFilters() rather than getFiltersWithSubcategories(), and adds no parent labels.
		for (Filter filter : getFilterGroup().getFilters()) {
			boolean hasLabel = Confluence.spaceHasCategory(getSpaceKey(),
				filter.getLabel());
			if (getLabels().contains(filter.getLabel())) {
				if (!hasLabel) {
					Confluence.addSpaceLabel(filter.getLabel(), getSpaceKey());
				}
			}
			else if (hasLabel) {
				// Removal needs the Label object, found against the space description; when none
				// is found nothing is removed.
				Label label = Confluence.findLabel(filter.getLabel(), Confluence
					.getSpace(getSpaceKey()).getDescription());
				if (label != null) {
					Confluence.removeSpaceLabel(label, getSpaceKey());
				}
			}
		}
		return "success";
	}

	public FilterGroup getFilterGroup() {

		if (filterGroup == null) {
			filterGroup = FilterGroup.getFilterGroupByName(getFilterGroupName());
		}
		return filterGroup;
	}

	public String getFilterGroupName() {
		return filterGroupName;
	}

	/**
	 * With no labels posted this gives an empty list, so every label of the group that is present
	 * gets removed.
	 */
	public List<String> getLabels() {
		if (labels == null) {
			labels = new ArrayList<String>();
		}
		return labels;
	}

	@Override
	public String getSpaceKey() {

		return Confluence.getSpaceKey(getPage());
	}

	@StrutsParameter
	public void setFilterGroupName(String filterGroupName) {

		this.filterGroupName = filterGroupName;
	}

	@StrutsParameter
	public void setLabels(List<String> labels) {

		this.labels = labels;
	}

	@Override
	public void validate() {

		super.validate();

		if (getFilterGroup() == null) {
			addActionError(Confluence.getText(
				"filterGroupName.insufficient.permissions", new Object[] {
				getFilterGroupName() }));
		}
	}
}
