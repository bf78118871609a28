package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.job.run.TaskPeriodicity;

import java.util.concurrent.ScheduledFuture;

/**
 * Scheduled report or KPI generation. TaskCyclic recomputes its next date after each finished run.
 * TaskPunctual keeps fixed dates. equal() matches tasks by id and activity window alone, so
 * separately loaded copies of the same task version match even when their run state differs.
 */
public interface ITaskReportRunnable extends Runnable, IVersionnedObject {

  /**
   * Cancel report generation (if this is running)
   * 
   * @return 
   */
  public boolean cancelReportTask();

  /**
   * Update the period in order to make task to be executed immediately (only useful for periodic tasks)
   */
  public void computePeriodForImmediateExecution();

  /**
   * Return true if the internal members of this objet equal to the parameter
   * 
   * @param taskRunnable
   * @return
   */
  public boolean equal(ITaskReportRunnable taskRunnable);

  /**
   * Return the coefficent used to compute report generation during the day
   * 
   * @return 
   */
  public float getCoefficient();

  /**
   * Return the scheduled future used to execute the task
   * 
   * @return 
   */
  public ScheduledFuture<?> getFuture();

  /**
   * Return the report generation date in milli
   * 
   * @return
   */
  public long getGenerationDateInMilli();

  /**
   * Return the id of the report/Kpi to generate
   * 
   * @return
   */
  public long getIdReport();

  /**
   * Return the (abstract) task id
   * 
   * @return
   */
  public long getIdTask();

  /**
   * Return the name of this task (Kpi/Report name)
   * 
   * @return
   */
  public String getName();

  /**
   * Return the period end in milli
   * 
   * @return
   */
  public long getPeriodEndInMilli();

  /**
   * Return the periodicity used to generate this task
   * 
   * @return
   */
  public TaskPeriodicity getPeriodicity();

  /**
   * Return the period start in milli
   * 
   * @return
   */
  public long getPeriodStartInMilli();

  /**
   * Return the current task state
   * 
   * @return
   */
  public TaskState getState();

  /**
   * Return true if the task is cyclic, otherwise return false
   * 
   * @return
   */
  public boolean isCyclic();

  /**
   * Return true if the task are in the trash, otherwise return false
   * 
   * @return
   */
  public boolean isTrash();

  /**
   * Set the future used to execute the task
   * 
   * @param future
   */
  public void setFuture(ScheduledFuture<?> future);

  /**
   * Stop the current running/cyclic task
   * 
   * @return
   */
  public boolean stopTask();

}
