/*
 * Stand-in for the host's event publisher: an event goes, at once and on the caller's thread, to
 * every registered @EventListener method whose parameter type it is an instance of.
 */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher {

	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	public void publish(Object event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException ex) {
						// As the host does, a failing listener is reported and the others still run.
						System.err.println("Listener " + method + " failed on " + event + ": " + ex.getCause());
					}
				}
			}
		}
	}

	public void register(Object listener) {
		listeners.add(listener);
	}
}
