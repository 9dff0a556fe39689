/* Stand-in for the host's licence manager. No licence is ever installed in the stand-in, so it always answers none. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public class PluginLicenseManager {

	public Option<PluginLicense> getLicense() {
		return Option.none();
	}
}
