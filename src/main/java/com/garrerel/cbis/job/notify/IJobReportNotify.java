/*
 * Contract for notifying about a job through one call that returns a success flag.
 */
package com.garrerel.cbis.job.notify;

public interface IJobReportNotify {
	public boolean execute() throws Exception;
}
