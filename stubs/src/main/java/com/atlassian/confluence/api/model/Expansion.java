/* Stand-in for the host API's expansion of a content property; the stand-in expands nothing. */
package com.atlassian.confluence.api.model;

public class Expansion {
}
