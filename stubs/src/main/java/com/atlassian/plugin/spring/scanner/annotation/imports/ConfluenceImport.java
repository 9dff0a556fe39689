/* Stand-in for the plug-in scanner's marker of a Confluence component handed to the plug-in. */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfluenceImport {
}
