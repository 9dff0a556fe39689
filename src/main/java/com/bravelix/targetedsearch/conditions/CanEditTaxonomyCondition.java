/*
 * Shows the attached web item only when TargetedSearch reports that taxonomy editing is allowed;
 * the interface context itself is ignored.
 */
package com.bravelix.targetedsearch.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.targetedsearch.model.TargetedSearch;

public class CanEditTaxonomyCondition extends BaseConfluenceCondition {
  @Override
  protected boolean shouldDisplay(WebInterfaceContext context) {
    return TargetedSearch.canEditTaxonomy();
  }
}
