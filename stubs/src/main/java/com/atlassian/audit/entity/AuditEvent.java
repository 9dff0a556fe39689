/* Stand-in for the host's audit event. */
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.List;

public record AuditEvent(String summary, String area, CoverageLevel level, List<AuditResource> affectedObjects,
		List<ChangedValue> changedValues) {

	public static Builder builder(String summary, String area, CoverageLevel level) {
		return new Builder(summary, area, level);
	}

	public static class Builder {

		private final String summary;
		private final String area;
		private final CoverageLevel level;
		private final List<AuditResource> affectedObjects = new ArrayList<AuditResource>();
		private final List<ChangedValue> changedValues = new ArrayList<ChangedValue>();

		private Builder(String summary, String area, CoverageLevel level) {
			this.summary = summary;
			this.area = area;
			this.level = level;
		}

		public Builder affectedObject(AuditResource resource) {
			affectedObjects.add(resource);
			return this;
		}

		public AuditEvent build() {
			return new AuditEvent(summary, area, level, affectedObjects, changedValues);
		}

		public Builder changedValue(ChangedValue changedValue) {
			changedValues.add(changedValue);
			return this;
		}
	}
}
