/* Stand-in for the host's plug-in licence. */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

public interface PluginLicense {

	Option<?> getError();

	boolean isActive();
}
