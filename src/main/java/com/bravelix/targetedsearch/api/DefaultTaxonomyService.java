/*
 * Implements the taxonomy service by passing work to the model classes. Group lookups by key or by
 * name share one conversion to JSON, and inherited labels are reduced from filters to their label
 * strings.
 */
package com.bravelix.targetedsearch.api;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.targetedsearch.model.CascadingLabel;
import com.bravelix.targetedsearch.model.Filter;
import com.bravelix.targetedsearch.model.FilterGroup;

import java.util.ArrayList;
import java.util.List;

public class DefaultTaxonomyService implements TaxonomyService {

  @Override
  public JSONObject getFiltersForGroupKey(String filterGroupKey) {
    return toJSONObject(FilterGroup.getFilterGroupByKey(filterGroupKey));
  }

  @Override
  public JSONObject getFiltersForGroupName(String filterGroupName) {
    return toJSONObject(FilterGroup.getFilterGroupByName(filterGroupName));
  }

  @Override
  public List<String> inheritedLabelsForPage(AbstractPage page) {
    ArrayList<String> labels = new ArrayList<String>();
    for (Filter filter : CascadingLabel.inheritedLabelsForPage(page)) {
      labels.add(filter.getLabel());
    }
    return labels;
  }

  /**
   * When a lookup finds no group, this returns null instead of throwing, so both group getters
   * return null for an unknown key or name.
   */
  protected JSONObject toJSONObject(FilterGroup filterGroup) {
    return filterGroup == null ? null : filterGroup.toJSONObject();
  }
}
