/*
 * Renders a label select field as a block. It passes the template whether the user can edit the
 * page, plus the filter groups to show. The groups either come from the current space or are
 * looked up by name from the filter-group parameter.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.ThemePressAwareness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LabelSelectFieldMacro extends AbstractFacetAwareMacro {
	protected static final String FILTER_GROUP_KEY = "filter-group";
	public static final String TEMPLATE_NAME = "targeted-search/templates/label-select-field.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		// Visible filter groups are validated before any template variable is added.
		validateVisibleFilterGroups(macroContext);
		macroContext.velocityContextAdd("hasPermission",
				Confluence.canEdit(macroContext.getPage()));

		List<FilterGroup> filterGroups = new ArrayList<>();
		// "@current" is matched case-insensitively and only applies outside architect spaces. In
		// an architect space it falls through to the else branch, where it is looked up as an
		// ordinary group name.
		if ("@current".equalsIgnoreCase(macroContext.stringValue(FILTER_GROUP_KEY))
				&& !ThemePressAwareness.isArchitectSpace(getCurrentSpaceKey(macroContext))) {
			Space currentSpace = macroContext.getSpace();
			filterGroups = FilterGroup.getFilterGroupsForSpace(currentSpace);
		} else {
			for (String filterGroupName : macroContext.commaSeparatedListValue(FILTER_GROUP_KEY)) {
				FilterGroup filterGroup = FilterGroup.getFilterGroupByName(filterGroupName);
				// Names with no matching filter group are skipped, so the list may end up empty.
				if (filterGroup != null) {
					filterGroups.add(filterGroup);
				}
			}
		}
		macroContext.velocityContextAdd("filter-groups", filterGroups);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
}
