/*
 * Scheduler job that clears the FilterGroup caches each time it runs, the same reset
 * SpaceEventListener performs on space and label changes, and returns null as its response.
 */
package com.bravelix.targetedsearch.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.bravelix.targetedsearch.model.FilterGroup;

import jakarta.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component("taxonomyCacheCleaner")
public class TaxonomyCacheCleaner implements JobRunner
	{
	@Nullable
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
		{
		FilterGroup.resetCaches();
		return null;
		}
	}
