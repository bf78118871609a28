/*
 * Contract for running a job report's publication step and returning an integer status.
 */
package com.garrerel.cbis.job.publish;

public interface IJobReportPublish {

	public int execute();

}
