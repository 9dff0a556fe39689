/* Stand-in for the host's container: components by name from the host's Spring context. */
package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

public class ContainerManager {

	private static ApplicationContext context;

	public static Object getComponent(String name) {
		return context.containsBean(name) ? context.getBean(name) : null;
	}

	public static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}
}
