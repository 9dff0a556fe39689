/* Stand-in for the host scheduler's answer of a job; null means success. */
package com.atlassian.scheduler;

public class JobRunnerResponse {
}
