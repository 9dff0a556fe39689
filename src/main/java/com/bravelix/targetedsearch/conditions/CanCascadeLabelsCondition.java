/*
 * Shows the attached web item only when CascadingLabel allows label cascading in the space named
 * by the interface context's space key.
 */
package com.bravelix.targetedsearch.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.targetedsearch.model.CascadingLabel;

public class CanCascadeLabelsCondition extends BaseConfluenceCondition {
  @Override
  protected boolean shouldDisplay(WebInterfaceContext context) {
    return CascadingLabel.canCascadeLabels(context.getSpaceKey());
  }
}
