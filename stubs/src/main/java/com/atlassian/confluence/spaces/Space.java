/* Stand-in for the host's space: key, name, description, administrators and the groups that may view it. */
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;

public class Space {

	private final String key;
	private String name;
	private final SpaceDescription description = new SpaceDescription();
	private final List<String> administrators = new ArrayList<String>();
	private final List<String> viewGroups = new ArrayList<String>();

	public Space(String key, String name) {
		this.key = key;
		this.name = name;
		description.setSpace(this);
		description.setTitle(name);
	}

	/**
	 * Users who administer the space besides the Confluence administrators.
	 */
	public List<String> getAdministrators() {
		return administrators;
	}

	public SpaceDescription getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getUrlPath() {
		return "/display/" + key;
	}

	/**
	 * Groups allowed to view the space; empty means everyone, anonymous users too.
	 */
	public List<String> getViewGroups() {
		return viewGroups;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "space: " + key;
	}
}
