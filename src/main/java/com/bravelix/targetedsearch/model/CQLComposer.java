/*
 * Builds a CQL search string from options set through its setters: free text, label filters, space
 * scope, content types, last-modified period, contributors and sort order. cql() asks each clause
 * method for its part, joins what remains after compact with and, and falls back to a query
 * matching all content created up to a day ahead when nothing remains. The list getters other than
 * getExcludeFilters create and store an empty list when unset, so clause methods can test isEmpty
 * directly. Each call to cql() rebuilds the string from the stored inputs.
 */
package com.bravelix.targetedsearch.model;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CQLComposer {

    protected static final String ALL_CONTENT_QUERY = "created <= now('+1d')";
    public static final String FILTER_OPTION_ALL = "all";
    public static final String FILTER_OPTION_ANY = "any";

    // inputs
    protected String queryString;
    protected BravelixList<String> searchFilters;
    protected List<String> additionalFilters;
    protected List<String> excludeFilters;
    protected String filterOption;
    /**
     * Used as space category names or as space labels, depending on the Confluence version; see
     * combinedSpaceQueryClause.
     */
    protected List<String> searchScope;
    /**
     * Space keys chosen directly.
     */
    protected List<String> spaceSearchScope;
    protected BravelixList<String> contentTypes;
    protected String lastModified;
    protected BravelixList<String> contributors;
    protected String sortBy;
    protected boolean constrainToFilters;
    protected boolean searchPageTitles;
    protected boolean wildcardSearch;

    /**
     * Replaces each whitespace character with + and encodes single quotes as %27 and double quotes
     * as %5C%22, so it's "x" becomes it%27s+%5C%22x%5C%22. Each replace call handles all
     * occurrences, so each loop body runs at most once.
     */
    public static String urlEncodedQuery(String text) {
        String result = text.replaceAll("\\s", "+");
        while (result.contains("'")) {
            result = result.replace("'", "%27");
        }
        while (result.contains("\"")) {
            result = result.replace("\"", "%5C%22");
        }
        return result;
    }

    /**
     * Resolves the search scope to space keys through getCombinedSpaceKeys and quotes them, giving
     * null when there are none.
     */
    public String combinedSpaceKeyClause() {
        BravelixList<String> spaceKeys = getCombinedSpaceKeys();
        return spaceKeys.isEmpty() ? null : "space.key" + " in "
                + "(" + quotedJoinedValues(spaceKeys) + ")";
    }

    public String combinedSpaceQueryClause() {
        // From 6.15 on, categories and keys become two clauses joined by OR, for example
        // (space.category in ("hr") OR space.key in ("DEV")) for scope HR and space DEV; older
        // versions get a single space.key clause instead.
        if (Confluence.isConfluenceVersionAtLeast("6.15")) {
            BravelixList<String> clauses = new BravelixList(2);
            clauses.add(spaceCategoryClause());
            clauses.add(spaceKeyClause());
            clauses.compact();
            return clauses.isEmpty() ? null
                    : "(" + clauses.join(" OR ") + ")";
        } else {
            return combinedSpaceKeyClause();
        }
    }

    /**
     * Types are joined without quotes, as in type in (page,blogpost); unlike the other clauses, an
     * empty list gives an empty string rather than null.
     */
    public String contentTypeClause() {
        BravelixList<String> types = getContentTypes();
        return types.isEmpty() ? ""
                : "type" + " in " + "(" + types.join(",") + ")";
    }

    /**
     * Each contributor gets its own in clause and the clauses are ORed, so content by any listed
     * contributor matches, as in (contributor in ("u1") OR contributor in ("u2")).
     */
    public String contributorsClause() {
        if (getContributors().isEmpty()) {
            return null;
        } else {
            BravelixList<String> clauses = new BravelixList(
                    getContributors().size());
            for (String contributor : getContributors()) {
                clauses.add("contributor" + " in "
                        + "(\"" + contributor + "\")");
            }
            return "(" + clauses.join(" OR ") + ")";
        }
    }

    public String cql() {
        BravelixList<String> clauses = new BravelixList();
        clauses.add(contentTypeClause());
        clauses.add(queryStringClause());
        clauses.add(labelClauseForSearchFilters());
        clauses.add(labelClauseForAdditionalFilters());
        clauses.add(combinedSpaceQueryClause());
        clauses.add(lastModifiedClause());
        clauses.add(contributorsClause());
        clauses.add(requireAtLeastOneFilterClause());
        clauses.add(excludeFiltersClause());
        clauses.compact();

        String result = clauses.join(" and ");
        if (!BravelixString.isSet(result)) {
            result = ALL_CONTENT_QUERY;
        }
        // The sort text is appended after a single space, so it has to be a complete clause of its
        // own.
        result += BravelixString.isSet(getSortBy()) ? " " + getSortBy() : "";
        return result;
    }

    /**
     * Filters are mapped to their labels by Filter.labelsFromFilters and then excluded with label
     * not in.
     */
    public String excludeFiltersClause() {
        return labelInClauseForFilters(
                Filter.labelsFromFilters(getExcludeFilters()), true);
    }

    public List<String> getAdditionalFilters() {
        if (this.additionalFilters == null) {
            this.additionalFilters = new BravelixList<String>();
        }
        return this.additionalFilters;
    }

    /**
     * Unites search and additional filters through a HashSet, so each duplicate appears once and
     * the original order is not kept.
     */
    public BravelixList<String> getCombinedFilters() {
        Set<String> completeSet = new HashSet<String>(getSearchFilters());
        completeSet.addAll(getAdditionalFilters());

        BravelixList<String> result = new BravelixList<String>(completeSet);
        result.compact();
        return result;
    }

    public BravelixList<String> getCombinedSpaceKeys() {
        // combine two kinds of space filters
        Set<String> completeSet =
                new HashSet<String>(getSpaceSearchScope());

        // Space labels are looked up only when the scope has entries, so an empty scope makes no
        // Confluence call.
        if (!getSearchScope().isEmpty()) {
            List<String> labelledSpaceKeys =
                    Confluence.spaceKeysWithLabels(getSearchScope(), true);
            completeSet.addAll(labelledSpaceKeys);
        }

        BravelixList<String> result = new BravelixList<String>(completeSet);
        result.compact();
        return result;
    }

    public BravelixList<String> getContentTypes() {
        if (this.contentTypes == null) {
            this.contentTypes = new BravelixList<String>();
        }
        return this.contentTypes;
    }

    public BravelixList<String> getContributors() {
        if (this.contributors == null) {
            this.contributors = new BravelixList<String>();
        }
        return this.contributors;
    }

    public List<String> getExcludeFilters() {
        return this.excludeFilters;
    }

    public String getFilterOption() {
        return this.filterOption;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getQueryString() {
        return this.queryString;
    }

    public BravelixList<String> getSearchFilters() {
        if (this.searchFilters == null) {
            this.searchFilters = new BravelixList<String>();
        }
        return this.searchFilters;
    }

    public List<String> getSearchScope() {
        if (this.searchScope == null) {
            this.searchScope = new BravelixList<String>();
        }
        return this.searchScope;
    }

    public String getSortBy() {
        return this.sortBy;
    }

    public List<String> getSpaceSearchScope() {
        if (this.spaceSearchScope == null) {
            this.spaceSearchScope = new BravelixList<String>();
        }
        return this.spaceSearchScope;
    }

    public boolean isConstrainToFilters() {
        return this.constrainToFilters;
    }

    public boolean isSearchPageTitles() {
        return this.searchPageTitles;
    }

    public boolean isWildcardSearch() {
        return this.wildcardSearch;
    }

    public String labelClauseForAdditionalFilters() {
        return labelClauseForGroupFilters(getAdditionalFilters());
    }

    /**
     * SearchSettings.sortFilterLabelsByFilterGroup splits the labels by filter group. The labels
     * inside a group are ORed by one in clause and the groups are ANDed, so content needs a label
     * from each group.
     */
    public String labelClauseForGroupFilters(List<String> filterLabels) {
        BravelixList<String> clauses = new BravelixList<String>();

        for (Map.Entry<String, List<String>> entry : SearchSettings
                .sortFilterLabelsByFilterGroup(filterLabels).entrySet()) {
            BravelixList<String> group =
                    new BravelixList<String>(entry.getValue());
            clauses.add(labelInClauseForFilters(group));
        }

        return clauses.isEmpty() ? null : clauses.join(" AND ");
    }

    public String labelClauseForSearchFilters() {
        // The any option gives one in clause. The all option gives one clause per label joined by
        // AND, so [a, b] becomes label in ("a") AND label in ("b"). Any other option, null
        // included, falls back to grouping by filter group.
        if (FILTER_OPTION_ANY.equals(getFilterOption())) {
            return labelInClauseForFilters(getSearchFilters(), false);
        } else if (FILTER_OPTION_ALL.equals(getFilterOption())) {
            BravelixList<String> clauses = new BravelixList<String>();

            for (String label : getSearchFilters()) {
                String clause =
                        labelInClauseForFilters(
                                new BravelixList<String>(new String[] { label }), false);
                clauses.add(clause);
            }

            return clauses.isEmpty() ? null : clauses.join(" AND ");

        } else {
            return labelClauseForGroupFilters(getSearchFilters());
        }
    }

    public String labelInClauseForFilters(BravelixList<String> filters) {
        return labelInClauseForFilters(filters, false);
    }

    /**
     * Null or empty filters give null, which leaves the clause out of cql(); isNot turns in into
     * not in.
     */
    public String labelInClauseForFilters(BravelixList<String> filters,
            boolean isNot) {
        return filters == null || filters.isEmpty() ? null : "label "
                + (isNot ? "not " : "") + "in" + " (" + quotedJoinedValues(
                filters) + ")";
    }

    public String lastModifiedClause() {
        // Only these fixed tokens set a period; any other value, null included, matches none of
        // them and gives null.
        if ("LASTDAY".equals(getLastModified())) {
            return "lastmodified >= now('-1d')";
        } else if ("LASTTWODAYS".equals(getLastModified())) {
            return "lastmodified >= now('-2d')";
        } else if ("LASTWEEK".equals(getLastModified())) {
            return "lastmodified >= now('-1w')";
        } else if ("LASTMONTH".equals(getLastModified())) {
            return "lastmodified >= now('-1M')";
        } else if ("LASTSIXMONTHS".equals(getLastModified())) {
            return "lastmodified >= now('-6M')";
        } else if ("LASTYEAR".equals(getLastModified())) {
            return "lastmodified >= now('-1y')";
        } else if ("LASTTWOYEARS".equals(getLastModified())) {
            return "lastmodified >= now('-2y')";
        }

        return null;
    }

    public String queryStringClause() {
        String queryStringRaw = getQueryString().trim();

        // percent-encode characters with special meaning in the query, the percent sign first
        queryStringRaw = queryStringRaw.replaceAll("%", "%25");
        queryStringRaw = queryStringRaw.replaceAll("\\+", "%2B");
        queryStringRaw = queryStringRaw.replaceAll("\\[", "%5B");
        queryStringRaw = queryStringRaw.replaceAll("\\]", "%5D");
        queryStringRaw = queryStringRaw.replaceAll("\\{", "%7B");
        queryStringRaw = queryStringRaw.replaceAll("\\}", "%7D");
        queryStringRaw = queryStringRaw.replaceAll("\\|", "%7C");
        queryStringRaw = queryStringRaw.replaceAll("\\&", "%26");
        queryStringRaw = queryStringRaw.replaceAll("\\#", "%23");
        queryStringRaw = queryStringRaw.replaceAll("\\\\", "%5C");
        queryStringRaw = queryStringRaw.replaceAll("\\/", "%2F");
        queryStringRaw = queryStringRaw.replaceAll("`", "%60");

        // The wildcard is added after the escaping above, so it stays a bare * in the query.
        if (isWildcardSearch()) {
            queryStringRaw += "*";
        }

        // Whitespace and quotes are handled last by urlEncodedQuery, after the characters above.
        queryStringRaw = urlEncodedQuery(queryStringRaw);

        String siteOrTitle = isSearchPageTitles() ? "title" : "siteSearch";

        // With query cat, wildcard on and page titles off, the result is
        // siteSearch~!!QUOTE!!SYMBOL!!cat*!!QUOTE!!SYMBOL!!; an unset query gives null, so there
        // is no text clause.
        if (BravelixString.isSet(getQueryString())) {
            return siteOrTitle + "~" + "!!QUOTE!!SYMBOL!!" + queryStringRaw
                    + "!!QUOTE!!SYMBOL!!";
        } else {
            return null;
        }
    }

    /**
     * Values that BravelixString.trimToNull turns to null are skipped; the rest are trimmed,
     * wrapped in double quotes and joined with commas, as in "a","b".
     */
    public String quotedJoinedValues(BravelixList<String> values) {
        BravelixList<String> quotedValues = new BravelixList<String>();

        for (String value : values) {
            value = BravelixString.trimToNull(value);
            if (value != null) {
                quotedValues.add("\"" + value + "\"");
            }
        }

        return quotedValues.join(",");
    }

    /**
     * Applies only when constrainToFilters is set and there are search filters; content must then
     * carry at least one of their labels.
     */
    public String requireAtLeastOneFilterClause() {
        return isConstrainToFilters() && !getSearchFilters().isEmpty() ? labelInClauseForFilters(
                Filter.labelsFromFilters(getSearchFilters())) : null;
    }

    public void setAdditionalFilters(List<String> additionalFilters) {
        this.additionalFilters = additionalFilters;
    }

    public void setConstrainToFilters(boolean constrainToFilters) {
        this.constrainToFilters = constrainToFilters;
    }

    /**
     * Keeps only the entries that BravelixString.isSet accepts, so blank types never reach
     * contentTypeClause.
     */
    public void setContentTypes(List<String> contentTypes) {
        this.contentTypes = new BravelixList<String>();
        for (String type : contentTypes) {
            if (BravelixString.isSet(type)) {
                this.contentTypes.add(type);
            }
        }
    }

    public void setContributors(BravelixList<String> contributors) {
        this.contributors = contributors;
    }

    public void setExcludeFilters(List<String> excludeFilters) {
        this.excludeFilters = excludeFilters;
    }

    public void setFilterOption(String filterOption) {
        this.filterOption = filterOption;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setSearchFilters(List<String> searchFilters) {
        this.searchFilters = new BravelixList(searchFilters);
    }

    public void setSearchPageTitles(boolean searchPageTitles) {
        this.searchPageTitles = searchPageTitles;
    }

    public void setSearchScope(List<String> searchScope) {
        this.searchScope = searchScope;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setSpaceSearchScope(List<String> spaceSearchScope) {
        this.spaceSearchScope = spaceSearchScope;
    }

    public void setWildcardSearch(boolean wildcardSearch) {
        this.wildcardSearch = wildcardSearch;
    }

    public String spaceCategoryClause() {
        if (getSearchScope().isEmpty()) {
            return null;
        } else {
            // Category names are lowercased after quoting, so HR is matched as "hr".
            return "space.category"
                    + " in "
                    + "("
                    + quotedJoinedValues(new BravelixList<String>(getSearchScope())).toLowerCase()
                    + ")";
        }
    }

    public String spaceKeyClause() {
        // Uses only the directly chosen keys; category scope is handled by spaceCategoryClause.
        BravelixList<String> spaceKeys = new BravelixList<String>(getSpaceSearchScope());
        spaceKeys.compact();
        return spaceKeys.isEmpty() ? null : "space.key"
                + " in "
                + "("
                + quotedJoinedValues(spaceKeys)
                + ")";
    }

}
