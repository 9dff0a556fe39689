/* Stand-in for the host's audited object: name, type and id. */
package com.atlassian.audit.entity;

public record AuditResource(String name, String type, String id) {

	public static Builder builder(String name, String type) {
		return new Builder(name, type);
	}

	public static class Builder {

		private final String name;
		private final String type;
		private String id;

		private Builder(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public AuditResource build() {
			return new AuditResource(name, type, id);
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}
	}
}
