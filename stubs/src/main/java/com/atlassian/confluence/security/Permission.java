/* Stand-in for the host's permissions. */
package com.atlassian.confluence.security;

public enum Permission {
	VIEW, EDIT, ADMINISTER
}
