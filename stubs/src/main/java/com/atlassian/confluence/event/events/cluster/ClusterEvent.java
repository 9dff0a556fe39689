/* Stand-in for the host's marker of an event that other cluster nodes receive too. */
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
