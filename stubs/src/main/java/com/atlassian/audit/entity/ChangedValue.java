/* Stand-in for the host's audited change: a key, its value before and after. */
package com.atlassian.audit.entity;

public record ChangedValue(String key, String from, String to) {
}
