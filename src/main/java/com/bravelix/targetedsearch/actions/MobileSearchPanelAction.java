package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.bravelix.core.actions.BravelixActionSupport;

/**
 * The annotation lets anonymous users reach this panel. All behavior comes from
 * BravelixActionSupport.
 */
@AnonymousSiteAccess
public class MobileSearchPanelAction extends BravelixActionSupport {

}
