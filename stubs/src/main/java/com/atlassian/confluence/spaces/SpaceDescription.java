/* Stand-in for the host's space description, which carries the space's labels (its categories). */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class SpaceDescription extends SpaceContentEntityObject {

	@Override
	public String getType() {
		return "spacedesc";
	}

	@Override
	public String getUrlPath() {
		return getSpace().getUrlPath();
	}
}
