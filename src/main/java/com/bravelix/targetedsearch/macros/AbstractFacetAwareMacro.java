/*
 * Base for the targeted-search macros. It reads macro parameters through BravelixMacroContext,
 * resolves filter entries to labels and Filter objects, and splits the search scope into category
 * labels and space keys. initializeVelocityContext copies all of these into the Velocity context.
 * An entry may name a filter by its label or by its name; convertUserInputToLabels resolves both
 * for every filter-list parameter and throws only for include-filters. validateFilterGroups and
 * validateVisibleFilterGroups compare the requested filter groups with those FilterGroup reports
 * for the macro's space and fail with localized messages.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.SearchSettings;
import com.bravelix.targetedsearch.model.ThemePressAwareness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AbstractFacetAwareMacro extends BravelixNoBodyMacro
	{
	/**
	 * Macro parameter names read from BravelixMacroContext; several of them are also reused as
	 * Velocity keys in initializeVelocityContext.
	 */
	protected static final String SEARCH_SCOPE_KEY = "search-scope";

	protected static final String SPACE_SEARCH_SCOPE_KEY = "space-search-scope";

	protected static final String SHOW_SPACE_CATEGORIES_KEY = "show-space-categories";

	protected static final String MAX_RESULTS_KEY = "max-results";

	protected static final String HIDE_GROUPS_KEY = "hide-groups";

	protected static final String SHOW_GROUPS_KEY = "show-groups";

	protected static final String SIMPLE_FILTER_LIST_KEY = "simple-filter-list";

	protected static final String SEARCH_FILTER_LABELS_KEY = "include-filters";

	protected static final String SEARCH_FILTERS_KEY = "search-filters";

	protected static final String ADDITIONAL_FILTERS_KEY = "additional-filters";

	protected static final String EXCLUDE_LABELS_KEY = "exclude-labels";

	protected static final String SEARCH_PAGES_KEY = "search-pages";

	protected static final String SEARCH_BLOGPOSTS_KEY = "search-blogposts";

	protected static final String SEARCH_ATTACHMENTS_KEY = "search-attachments";

	protected static final String LAST_MODIFIED_KEY = "last-modified";

	// Velocity context keys
	protected static final String SEARCH_FILTERS = "searchFilters";

	protected static final String EXCLUDE_LABELS = "excludeLabels";

	protected static final String EXCLUDE_FILTERS = "excludeFilters";

	protected static final String SEARCH_SCOPE = "searchScope";

	protected static final String SPACE_SEARCH_SCOPE = "spaceSearchScope";

	protected static final String SEARCH_PAGES = "searchPages";

	protected static final String SEARCH_BLOGPOSTS = "searchBlogposts";

	protected static final String SEARCH_ATTACHMENTS = "searchAttachments";

	protected static final String LAST_MODIFIED = "lastModified";

	protected static final String HOST_SPACE_KEY = "hostSpaceKey";

	protected static final String SHOW_SPACE_CATEGORIES = "showSpaceCategories";

	/**
	 * Scope tokens standing for the host space key and for that space's own labels, compared
	 * case-insensitively in getSpaceSearchScope and getSearchScope.
	 */
	protected static final String CURRENT_SPACE_TOKEN = "@current";

	protected static final String CURRENT_SPACE_CATEGORIES_TOKEN = "@currentCategories";

	/**
	 * Message keys resolved with Confluence.getText when a filter entry, a filter group name or
	 * the space's visible groups fail validation.
	 */
	protected static final String ERROR_INVALID_FILTER = "com.bravelix.targetedsearch.macros.validation.invalid.filter";

	protected static final String ERROR_DETAIL_FILTERS_PARAM = "com.bravelix.targetedsearch.targeted-search-link.param.include-filters.label";

	protected static final String ERROR_NO_FILTER_GROUPS_VISIBLE = "com.bravelix.targetedsearch.macros.no.filters.or.group.visible";

	protected static final String ERROR_INVALID_FILTER_GROUP_NAME = "com.bravelix.targetedsearch.macros.validation.invalid.filter.group";

	/**
	 * Resolves each entry in input order. An entry that is already a filter label stays as it is,
	 * and one matching a filter name is replaced by that filter's label. Anything else is kept
	 * unchanged, unless validating is true, in which case the first such entry throws. Example:
	 * with a filter named "Finance" whose label is "finance", input ["Finance", "misc"] gives
	 * ["finance", "misc"] when not validating. Duplicates are kept, and an empty input gives an
	 * empty list.
	 */
	protected List<String> convertUserInputToLabels(List<String> userInput, boolean validating)
		throws MacroExecutionException
		{
		List<String> inputAsLabels = new ArrayList<>();
		for (String userValue : userInput)
			{
			// First see if the value entered was a valid filter value
			Filter found = Filter.getFilterByLabel(userValue);
			// Label match is tried before name match, so a value that is one filter's label and
			// another filter's name keeps its label meaning.
			if (found != null)
				{
				inputAsLabels.add(userValue);
				continue;
				}
			// Perhaps the filter name was entered so convert that to a filter value (label)
			found = Filter.getFilterByName(userValue);
			if (found != null)
				{
				inputAsLabels.add(found.getLabel());
				continue;
				}

			// Only getSearchFilterLabels passes true, so an unknown include-filters entry throws
			// MacroExecutionException while unknown entries in the other lists pass through as raw
			// strings.
			if (validating)
				{
				throw new MacroExecutionException(getInvalidFilterMessage(userValue));
				}

			// No filter found for the value, so leave the value in place.
			inputAsLabels.add(userValue);
			}
		return inputAsLabels;
		}

	protected String getCurrentSpaceKey(BravelixMacroContext macroContext)
		{
		// Null when the macro context has no space; that null then flows into the architect-space
		// checks and the hostSpaceKey Velocity entry.
		return macroContext.getSpace() == null ? null : macroContext.getSpace().getKey();
		}

	/**
	 * Exclude entries use the non-validating conversion, so unknown values reach
	 * Filter.getFiltersForLabels as raw strings.
	 */
	public List<Filter> getExcludeFilters(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		return Filter.getFiltersForLabels(getExcludeLabels(macroContext));
		}

	public List<String> getExcludeLabels(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		List<String> userInput = macroContext.commaSeparatedListValue(EXCLUDE_LABELS_KEY);
		return convertUserInputToLabels(userInput, false);
		}

	protected List<String> getHideGroups(BravelixMacroContext macroContext)
		{
		return macroContext.commaSeparatedListValue(HIDE_GROUPS_KEY);
		}

	protected List<String> getSearchScope(BravelixMacroContext macroContext)
		{
		if (CURRENT_SPACE_CATEGORIES_TOKEN.equalsIgnoreCase(macroContext.stringValue(SEARCH_SCOPE_KEY))
				&& !ThemePressAwareness.isArchitectSpace(getCurrentSpaceKey(macroContext)))
			{
			Space currentSpace = macroContext.getSpace();
			return Confluence.getLabelNames(currentSpace);
			}

		BravelixList<String> categories = new BravelixList<>();
		for (String possibleCategory : macroContext.listValue(SEARCH_SCOPE_KEY))
			{
			if (!Confluence.isSpace(possibleCategory))
				{
				categories.add(possibleCategory);
				}
			}
		return categories;
		}

	protected List<String> getSpaceSearchScope(BravelixMacroContext macroContext)
		{
		String searchScopeValue = macroContext.stringValue(SEARCH_SCOPE_KEY);
		String spaceSearchScopeValue = macroContext.stringValue(SPACE_SEARCH_SCOPE_KEY);
		// Falls back to search-scope only when space-search-scope is unset, so space keys written
		// in search-scope still count here.
		if (!BravelixString.isSet(spaceSearchScopeValue) && BravelixString.isSet(searchScopeValue))
			{
			spaceSearchScopeValue = searchScopeValue;
			}
		// In an ordinary space, @current (any case) yields a one-element list holding the host
		// space key. In an architect space the token goes through the loop below and is kept only
		// if isSpace accepts it.
		if (CURRENT_SPACE_TOKEN.equalsIgnoreCase(spaceSearchScopeValue)
				&& !ThemePressAwareness.isArchitectSpace(getCurrentSpaceKey(macroContext)))
			{
			String currentSpaceKey = getCurrentSpaceKey(macroContext);
			List<String> keys = new ArrayList<>(1);
			keys.add(currentSpaceKey);
			return keys;
			}

		// Tokens are split on commas or spaces, and only those Confluence.isSpace accepts are
		// kept; an unset value yields an empty list. Example: with space-search-scope unset and
		// search-scope "DOC, news", where only DOC is a space, the result is ["DOC"].
		List<String> keys = new ArrayList<>();
		if (BravelixString.isSet(spaceSearchScopeValue))
			{
			for (String possibleKey : BravelixString.splitCommaOrSpaceSeparated(spaceSearchScopeValue))
				{
				if (Confluence.isSpace(possibleKey))
					{
					keys.add(possibleKey);
					}
				}
			}
		return keys;
		}

	protected List<String> getShowGroups(BravelixMacroContext macroContext)
		{
		return macroContext.commaSeparatedListValue(SHOW_GROUPS_KEY);
		}

	public boolean getShowSpaceCategories(BravelixMacroContext macroContext)
		{
		return macroContext.booleanValue(SHOW_SPACE_CATEGORIES_KEY);
		}

	/**
	 * Delegates to FilterGroup with the macro's space, the same lookup the two validate methods
	 * use.
	 */
	public List<FilterGroup> getFilterGroups(BravelixMacroContext macroContext)
		{
		return FilterGroup.getFilterGroupsForSpace(macroContext.getSpace());
		}

	protected String getInvalidFilterMessage(String userInput)
		{
		// Substitutes the offending entry and the localized label of the include-filters parameter
		// into the invalid-filter message.
		List<String> substitutions = Arrays.asList(userInput, Confluence.getText(ERROR_DETAIL_FILTERS_PARAM));
		return Confluence.getText(ERROR_INVALID_FILTER, substitutions);
		}

	public String getLastModified(BravelixMacroContext macroContext)
		{
		return macroContext.stringValue(LAST_MODIFIED_KEY);
		}

	protected int getMaxResults(BravelixMacroContext macroContext)
		{
		// SearchSettings.MAX_SEARCH_RESULTS is passed as the default for the max-results
		// parameter.
		return macroContext.integerValue(MAX_RESULTS_KEY, SearchSettings.MAX_SEARCH_RESULTS);
		}

	public Macro.OutputType getOutputType()
		{
		return Macro.OutputType.INLINE;
		}

	public List<Filter> getAdditionalFilters(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		List<String> userInput = macroContext.commaSeparatedListValue(ADDITIONAL_FILTERS_KEY);
		// Like exclude-labels and simple-filter-list, additional-filters entries are converted
		// without validation before the Filter lookup.
		return Filter.getFiltersForLabels(convertUserInputToLabels(userInput, false));
		}

	public boolean getSearchAttachments(BravelixMacroContext macroContext)
		{
		return macroContext.booleanValue(SEARCH_ATTACHMENTS_KEY);
		}

	public boolean getSearchBlogPosts(BravelixMacroContext macroContext)
		{
		return macroContext.booleanValue(SEARCH_BLOGPOSTS_KEY);
		}

	public List<Filter> getSearchFilters(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		return Filter.getFiltersForLabels(getSearchFilterLabels(macroContext));
		}

	public List<String> getSearchFilterLabels(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		List<String> userInput = macroContext.commaSeparatedListValue(SEARCH_FILTER_LABELS_KEY);
		// The single validating caller, so every include-filters entry must match a filter label
		// or a filter name.
		return convertUserInputToLabels(userInput, true);
		}

	public boolean getSearchPages(BravelixMacroContext macroContext)
		{
		return macroContext.booleanValue(SEARCH_PAGES_KEY);
		}

	public List<Filter> getSimpleFilterList(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		List<String> userInput = macroContext.commaSeparatedListValue(SIMPLE_FILTER_LIST_KEY);
		return Filter.getFiltersForLabels(convertUserInputToLabels(userInput, false));
		}

	protected String getWidth(BravelixMacroContext macroContext)
		{
		return macroContext.stringValue("width");
		}

	/**
	 * Fills the Velocity context in the order shown. If an include-filters entry is unknown,
	 * getSearchFilterLabels throws after the earlier entries were added, leaving the context
	 * partly filled. Some entries use parameter names (max-results, show-groups, include-filters
	 * and others) and others use the camel-case Velocity names, so templates must use these exact
	 * keys. Search filters are resolved twice, once as labels and once as Filter objects, each
	 * through its own conversion.
	 */
	protected void initializeVelocityContext(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		macroContext.velocityContextAdd("width", getWidth(macroContext));

		macroContext.velocityContextAdd(MAX_RESULTS_KEY, getMaxResults(macroContext));
		macroContext.velocityContextAdd(HOST_SPACE_KEY, getCurrentSpaceKey(macroContext));
		macroContext.velocityContextAdd(SHOW_SPACE_CATEGORIES, getShowSpaceCategories(macroContext));
		macroContext.velocityContextAdd(SHOW_GROUPS_KEY, getShowGroups(macroContext));
		macroContext.velocityContextAdd(SIMPLE_FILTER_LIST_KEY, getSimpleFilterList(macroContext));
		macroContext.velocityContextAdd(HIDE_GROUPS_KEY, getHideGroups(macroContext));
		macroContext.velocityContextAdd(SEARCH_SCOPE, getSearchScope(macroContext));
		macroContext.velocityContextAdd(SPACE_SEARCH_SCOPE, getSpaceSearchScope(macroContext));
		macroContext.velocityContextAdd(SEARCH_FILTER_LABELS_KEY, getSearchFilterLabels(macroContext));
		macroContext.velocityContextAdd(SEARCH_FILTERS, getSearchFilters(macroContext));
		macroContext.velocityContextAdd(ADDITIONAL_FILTERS_KEY, getAdditionalFilters(macroContext));
		macroContext.velocityContextAdd(EXCLUDE_LABELS, getExcludeLabels(macroContext));
		macroContext.velocityContextAdd(EXCLUDE_FILTERS, getExcludeFilters(macroContext));
		macroContext.velocityContextAdd(SEARCH_ATTACHMENTS, getSearchAttachments(macroContext));
		macroContext.velocityContextAdd(SEARCH_BLOGPOSTS, getSearchBlogPosts(macroContext));
		macroContext.velocityContextAdd(SEARCH_PAGES, getSearchPages(macroContext));
		macroContext.velocityContextAdd(LAST_MODIFIED, getLastModified(macroContext));
		}

	public List<String> sortKeys(Map<String, String> aMap)
		{
		// Wraps the map in BravelixMap and returns its keys in sorted order.
		return new BravelixMap(aMap).sortedKeys();
		}

	/**
	 * Checks every name given in show-groups and hide-groups against the filter groups of the
	 * macro's space, ignoring case, and throws once with all bad names joined by ", ". Nothing is
	 * checked when no filter groups exist at all.
	 */
	public void validateFilterGroups(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		// If there are no valid filter-groups defined then just return
		if (FilterGroup.getFilterGroups().isEmpty())
			{
			return;
			}

		// What filter groups are available for the space macro is in?
		List<FilterGroup> filterGroupsForSpace = FilterGroup.getFilterGroupsForSpace(macroContext.getSpace());
		List<String> availableGroups = new ArrayList<>();
		// Lower case these as we do not care about case when comparing names
		for (FilterGroup filterGroupForSpace : filterGroupsForSpace)
			{
			// Lowercased display names, kept once each, form the list that the specified names are
			// matched against.
			String lowercaseName = filterGroupForSpace.getDisplayName().toLowerCase();
			if (!availableGroups.contains(lowercaseName))
				{
				availableGroups.add(lowercaseName);
				}
			}

		List<String> specifiedGroups = getShowGroups(macroContext);
		specifiedGroups.addAll(getHideGroups(macroContext));
		// Find any specified filter groups that are not available to this space
		List<String> invalidNames = new ArrayList<>();
		for (String filterGroupName : specifiedGroups)
			{
			// A name is bad if no filter group has that name at all, or if the group is not among
			// this space's groups. Example: with show-groups "Region" and hide-groups "Team",
			// where Team is defined but not offered in this space, the message lists only "Team".
			FilterGroup filterGroup = FilterGroup.getFilterGroupByName(filterGroupName);
			if (filterGroup == null)
				{
				invalidNames.add(filterGroupName);
				}
			else if (!availableGroups.contains(filterGroupName.toLowerCase()))
				{
				invalidNames.add(filterGroupName);
				}
			}
		if (!invalidNames.isEmpty())
			{
			String msg = Confluence.getText(ERROR_INVALID_FILTER_GROUP_NAME,
					Arrays.asList(new String[] { new BravelixList<>(invalidNames).join(", ") }));
			throw new MacroExecutionException(msg);
			}
		}

	/**
	 * Fails with the no-groups message when FilterGroup offers no filter groups for the macro's
	 * space, whether or not any show or hide groups were given.
	 */
	public void validateVisibleFilterGroups(BravelixMacroContext macroContext) throws MacroExecutionException
		{
		// What filter groups are visible for the space macro is in?
		List<FilterGroup> filterGroupsForSpace = FilterGroup.getFilterGroupsForSpace(macroContext.getSpace());
		if (filterGroupsForSpace.isEmpty())
			{
			throw new MacroExecutionException(Confluence.getText(ERROR_NO_FILTER_GROUPS_VISIBLE));
			}
		}

	}
