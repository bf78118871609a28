package com.garrerel.cbis.job.run;

import java.util.List;

/**
 * Interface which defined the methods that a JobRun object should implements.
 * 
 * 
 */
public interface IJobRun {

  /**
   * Run a job
   **/
  public boolean execute(final List<String> resultPathFile, final List<String> errorList);

  /**
   * Cancel a job.
   */
  public boolean cancel();
}
