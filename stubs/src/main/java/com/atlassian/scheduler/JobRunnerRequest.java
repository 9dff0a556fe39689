/* Stand-in for the host scheduler's request to run a job. */
package com.atlassian.scheduler;

public class JobRunnerRequest {
}
