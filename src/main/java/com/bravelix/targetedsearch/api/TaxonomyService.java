/*
 * Reads the filter taxonomy as JSON, looked up by group key or group name, and lists a page's
 * inherited labels.
 */
package com.bravelix.targetedsearch.api;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.json.jsonorg.JSONObject;

import java.util.List;

public interface TaxonomyService {
  JSONObject getFiltersForGroupKey(String groupKey);

  JSONObject getFiltersForGroupName(String groupName);

  List<String> inheritedLabelsForPage(AbstractPage page);
}
