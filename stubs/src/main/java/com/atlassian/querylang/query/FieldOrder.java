/* Stand-in for the host's CQL ordering built by a field handler. */
package com.atlassian.querylang.query;

public interface FieldOrder {
}
