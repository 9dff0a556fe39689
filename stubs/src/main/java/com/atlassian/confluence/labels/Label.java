/* Stand-in for the host's label: a lower-case name in a namespace. */
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {

	private final String name;
	private final Namespace namespace;

	public Label(String name) {
		this(name, Namespace.GLOBAL);
	}

	public Label(String name, Namespace namespace) {
		this.name = name.trim().toLowerCase();
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Label && ((Label) other).name.equals(name)
				&& ((Label) other).namespace == namespace;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, namespace.getPrefix());
	}

	@Override
	public String toString() {
		return namespace.getPrefix() + ":" + name;
	}
}
