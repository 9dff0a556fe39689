/*
 * Stand-in for the host's template rendering, on the served Velocity engine: templates come from
 * the class path; hyphens are allowed in names, as the plug-in's context keys have them.
 */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityUtils {

	private static final VelocityEngine ENGINE = createEngine();

	private static VelocityEngine createEngine() {
		Properties properties = new Properties();
		properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		properties.setProperty(RuntimeConstants.PARSER_HYPHEN_ALLOWED, "true");
		properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		VelocityEngine engine = new VelocityEngine(properties);
		engine.init();
		return engine;
	}

	public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
		StringWriter writer = new StringWriter();
		ENGINE.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName)
				.merge(new VelocityContext(context), writer);
		return writer.toString();
	}
}
