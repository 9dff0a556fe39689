/*
 * Renders the interactive search macro. Filter groups are validated, the shared Velocity context
 * is initialised, and the results max defaults to 15. When no simple filter list is configured, it
 * builds the list of filter groups to offer from the show-groups and hide-groups parameters. The
 * macro itself and the current page are passed to the template along with the load-more button
 * text.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.targetedsearch.model.FilterGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class supports the interactive search macro.
 */
public class InteractiveSearchMacro extends AbstractFacetAwareMacro {
	protected static final String TEMPLATE = "targeted-search/templates/interactive-search.vm";
	protected static final String LOAD_MORE_BUTTON_TEXT_KEY = "load-more-button-text";
	protected static final String LOAD_MORE_BUTTON_TEXT = "loadMoreButtonText";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		validateFilterGroups(macroContext);
		initializeVelocityContext(macroContext);
		// Defaults to 15 results when max is not given.
		macroContext.velocityContextAdd("max", macroContext.integerValue("max", 15));

		// When a simple filter list exists, no filterGroups variable is added at all.
		if (getSimpleFilterList(macroContext).isEmpty()) {
			List<FilterGroup> filterGroups = new ArrayList<>();
			// Without show-groups, the groups visible in the page's space are offered, sorted as on
			// the search screens.
			if (getShowGroups(macroContext).isEmpty()) {
				filterGroups.addAll(getFilterGroups(macroContext));
				Collections.sort(filterGroups);
			}
			// Each show-groups entry is looked up by name first and then by key. Entries that
			// match neither are dropped silently.
			for (String filterGroupName : macroContext.commaSeparatedListValue("show-groups")) {
				FilterGroup filterGroup = FilterGroup.getFilterGroupByName(filterGroupName);
				if (filterGroup == null) {
					filterGroup = FilterGroup.getFilterGroupByKey(filterGroupName);
				}
				if (filterGroup != null) {
					filterGroups.add(filterGroup);
				}
			}
			// hide-groups names are taken out of either list.
			for (String filterGroupName : getHideGroups(macroContext)) {
				// Hidden groups are looked up by name only. remove takes out the first equal
				// element and ignores names that are not present.
				filterGroups.remove(FilterGroup.getFilterGroupByName(filterGroupName));
			}
			macroContext.velocityContextAdd("filterGroups", filterGroups);
		}
		macroContext.velocityContextAdd(LOAD_MORE_BUTTON_TEXT,
				macroContext.stringValue(LOAD_MORE_BUTTON_TEXT_KEY));
		// Exposes this macro's public methods to the template.
		macroContext.velocityContextAdd("action", this);
		macroContext.velocityContextAdd("page", macroContext.getPage());

		return renderTemplate(TEMPLATE, macroContext);
	}
}
