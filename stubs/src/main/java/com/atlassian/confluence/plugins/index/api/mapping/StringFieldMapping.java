/* Stand-in for the host's mapping of an index field that holds strings. */
package com.atlassian.confluence.plugins.index.api.mapping;

import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

public class StringFieldMapping {

	private final String name;

	private StringFieldMapping(String name) {
		this.name = name;
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public FieldDescriptor createField(String value) {
		return new FieldDescriptor(name, value);
	}

	public static class Builder {

		private final String name;

		private Builder(String name) {
			this.name = name;
		}

		public StringFieldMapping build() {
			return new StringFieldMapping(name);
		}

		/**
		 * Every field of the stand-in index is stored.
		 */
		public Builder store(boolean store) {
			return this;
		}
	}
}
