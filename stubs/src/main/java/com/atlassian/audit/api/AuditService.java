/* Stand-in for the host's audit log: it keeps the events, newest last. */
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditService {

	private final List<AuditEvent> events = new CopyOnWriteArrayList<AuditEvent>();

	public void audit(AuditEvent event) {
		events.add(event);
	}

	public List<AuditEvent> getEvents() {
		return events;
	}
}
