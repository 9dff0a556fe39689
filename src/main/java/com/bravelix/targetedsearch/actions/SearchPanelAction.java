/*
 * Opens the inherited targeted search action, unchanged, to anonymous site visitors.
 */
package com.bravelix.targetedsearch.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;

@AnonymousSiteAccess
public class SearchPanelAction extends TargetedSearchAction {
}
