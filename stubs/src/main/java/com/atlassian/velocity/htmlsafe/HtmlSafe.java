/* Stand-in for the host's marker of a method whose text is markup, written to templates as it is. */
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {
}
