/* Stand-in for the host's page, which sits in a tree of pages. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {

	private Page parent;
	private final List<Page> children = new ArrayList<Page>();

	/**
	 * The root first, the parent last.
	 */
	public List<Page> getAncestors() {
		List<Page> ancestors = new ArrayList<Page>();
		for (Page ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			ancestors.add(0, ancestor);
		}
		return ancestors;
	}

	public List<Page> getChildren() {
		return children;
	}

	public List<Page> getDescendants() {
		List<Page> descendants = new ArrayList<Page>();
		for (Page child : children) {
			descendants.add(child);
			descendants.addAll(child.getDescendants());
		}
		return descendants;
	}

	public Page getParent() {
		return parent;
	}

	@Override
	public String getType() {
		return "page";
	}

	public void setParent(Page parent) {
		this.parent = parent;
		if (parent != null && !parent.children.contains(this)) {
			parent.children.add(this);
		}
	}
}
