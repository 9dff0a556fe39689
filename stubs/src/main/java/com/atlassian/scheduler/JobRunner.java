/* Stand-in for the host scheduler's job. */
package com.atlassian.scheduler;

public interface JobRunner {
	JobRunnerResponse runJob(JobRunnerRequest request);
}
