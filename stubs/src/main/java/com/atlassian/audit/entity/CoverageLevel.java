/* Stand-in for the host's audit coverage levels. */
package com.atlassian.audit.entity;

public enum CoverageLevel {
	BASE, ADVANCED, FULL
}
