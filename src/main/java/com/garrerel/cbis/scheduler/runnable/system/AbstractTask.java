/*
 * Shared base for scheduled report tasks: it holds a task's ids, name, activity window,
 * coefficient, trash flag, scheduled future and current state, and it launches the job. When run()
 * is invoked, PRERUN is written to the database, a JobReport is built from the subclass's
 * generation date, periodicity and period bounds, this object registers as its state listener, and
 * TaskRunner executes it. notifyState hands any state to the subclass's updateTaskState. Every
 * state write goes through setTaskStateInDb, which only updates the row whose activity window
 * contains the database's current time.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.JobStateListener;
import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.scheduler.TaskRunner;
import com.garrerel.cbis.scheduler.TaskScheduler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Abstract task
 *
 */
abstract class AbstractTask implements ITaskReportRunnable, JobStateListener {
  private static final Logger logger = LogManager.getLogger(AbstractTask.class);

  // Information concerning the task
  private long idTask = -1;
  private String name = "";

  private long activityStart = -1;
  private long activityEnd = -1;

  /**
   * Set from outside through setFuture; here it is only stored, compared and hashed.
   */
  private ScheduledFuture<?> future = null;
  private final long idReport;
  /**
   * Null until run() builds the first job; cancelReportTask uses this to tell whether there is
   * anything to cancel.
   */
  private JobReport job = null;


  // state of the scheduled report
  private TaskState currentTaskState = TaskState.UNDEFINED;

  /**
   * Stays -1 unless setCoefficient is called; it is passed unchanged into each JobReport.
   */
  private float coefficient = -1;
  private boolean trash = false;

  /**
   * Constructor
   */
  AbstractTask(long idTask, long idReport, String name, long activityStart, long activityEnd) {
    super();
    this.idTask = idTask;
    this.name = name;
    this.activityStart = activityStart;
    this.activityEnd = activityEnd;
    this.idReport = idReport;
  }

  /**
   * Returns false if run() has not yet created a job. CANCELING is stored in the database and in
   * memory before TaskRunner is asked to drop the queued job or cancel the running one. An
   * interrupted pause is ignored, and cancellation still goes ahead.
   */
  @Override
  public boolean cancelReportTask() {
    // Reads the field once into a local, so the null check and the branch see the same reference.
    JobReport jobReport = job;
    if (jobReport != null) {
      setScheduling(TaskState.CANCELING);
      try {
        // Short pause between recording CANCELING and asking TaskRunner to cancel; it does not
        // change the outcome.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Do nothing
      }
      // Cancellation is looked up by task id, not by the job object.
      return TaskRunner.INSTANCE.cancelTask(getIdTask());
    } else {
      return false;
    }
  }

  @Override
  public boolean equal(ITaskReportRunnable task) {
    return (task.getIdTask() == this.getIdTask()) && (task.getActivityStart() == this.getActivityStart())
        && (task.getActivityEnd() == this.getActivityEnd());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (activityEnd ^ (activityEnd >>> 32));
    result = prime * result + (int) (activityStart ^ (activityStart >>> 32));
    result = prime * result + Float.floatToIntBits(coefficient);
    result = prime * result + ((currentTaskState == null) ? 0 : currentTaskState.hashCode());
    result = prime * result + ((future == null) ? 0 : future.hashCode());
    result = prime * result + (int) (idReport ^ (idReport >>> 32));
    result = prime * result + (int) (idTask ^ (idTask >>> 32));
    result = prime * result + ((job == null) ? 0 : job.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + (trash ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a TaskCyclic never equals a TaskPunctual, even when every field is
    // equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AbstractTask other = (AbstractTask) obj;
    if (activityEnd != other.activityEnd) {
      return false;
    }
    if (activityStart != other.activityStart) {
      return false;
    }
    // Compares float bit patterns, so NaN equals NaN and 0.0 differs from -0.0, which keeps this
    // consistent with hashCode.
    if (Float.floatToIntBits(coefficient) != Float.floatToIntBits(other.coefficient)) {
      return false;
    }
    if (currentTaskState != other.currentTaskState) {
      return false;
    }
    if (future == null) {
      if (other.future != null) {
        return false;
      }
    } else if (!future.equals(other.future)) {
      return false;
    }
    if (idReport != other.idReport) {
      return false;
    }
    if (idTask != other.idTask) {
      return false;
    }
    if (job == null) {
      if (other.job != null) {
        return false;
      }
    } else if (!job.equals(other.job)) {
      return false;
    }
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    if (trash != other.trash) {
      return false;
    }
    return true;
  }

  @Override
  public long getActivityEnd() {
    return activityEnd;
  }

  @Override
  public long getActivityStart() {
    return activityStart;
  }

  @Override
  public float getCoefficient() {
    return coefficient;
  }

  @Override
  public ScheduledFuture<?> getFuture() {
    return future;
  }

  @Override
  public abstract long getGenerationDateInMilli();

  @Override
  public long getIdReport() {
    return idReport;
  }

  @Override
  public long getIdTask() {
    return idTask;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public TaskState getState() {
    return currentTaskState;
  }

  @Override
  public boolean isTrash() {
    return trash;
  }

  /**
   * Delegates to updateTaskState, so the response to a state change (database write, rescheduling)
   * is defined by the subclass.
   */
  public void notifyState(TaskState state) {
    updateTaskState(state);

  }

  @Override
  public void run() {
    logger.trace("Running " + this);
    // The state is recorded first, so the database shows PRERUN while the job is still being built
    // and queued.
    setScheduling(TaskState.PRERUN);

    // Now we can run job
    job =
        new JobReport(getIdTask(), idReport, getName(), new Date(getGenerationDateInMilli()), getPeriodicity()
            .getName(), new java.sql.Date(getPeriodStartInMilli()), new java.sql.Date(getPeriodEndInMilli()),
            getCoefficient());
    // Registering before executeJob means the listener is already in place when TaskRunner
    // receives the job.
    job.registerStateListener(this);
    TaskRunner.INSTANCE.executeJob(job);
  }

  @Override
  public void setActivityEnd(long activityEnd) {
    this.activityEnd = activityEnd;

  }

  @Override
  public void setActivityStart(long activityStart) {
    this.activityStart = activityStart;
  }

  /**
   * Set coefficient
   *
   * @param coefficient
   */
  public void setCoefficient(float coefficient) {
    this.coefficient = coefficient;
  }

  @Override
  public void setFuture(ScheduledFuture<?> future) {
    this.future = future;
  }

  /**
   * Set scheduling state (stored in database too)
   *
   * @param scheduling
   */
  public void setScheduling(TaskState scheduling) {
    // The database is written before the field, and a failed write is only logged, so
    // currentTaskState changes even when the row did not.
    setTaskStateInDb(scheduling.id);
    currentTaskState = scheduling;
  }

  /**
   * Store the task state in database
   *
   * @param status
   */
  public void setTaskStateInDb(int status) {

    // The connection is taken before the try, and the finally block returns it to the pool on
    // every path.
    Connection connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");

    try {

      // Only the row with this task id whose activity window covers the database's current time is
      // updated. If no row matches, nothing changes and no error is raised.
      String sql =
          "UPDATE `mod_bi_generation` SET `scheduling` = '" + status + "'" + " WHERE `mod_bi_generation`.`id` ="
              + getIdTask() + " AND (now( ) BETWEEN `activity_start` AND `activity_end`)";
      Statement st = connection.createStatement();
      st.execute(sql);
      st.close();
    } catch (SQLException e) {
      logger.error("", e);
    } catch (Exception e) {
      logger.error("", e);
    } finally {
      ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
    }
  }

  /**
   * Set the trash flag
   *
   * @param trash
   */
  public void setTrash(boolean trash) {
    this.trash = trash;
  }

  @Override
  public boolean stopTask() {
    // Removal from the schedule is handed to TaskScheduler; a job that is already running is not
    // touched here.
    return TaskScheduler.INSTANCE.unscheduleTask(this);
  }

  public abstract void updateScheduler();

  /**
   * Called from notifyState; each subclass decides which state to store and whether to reschedule.
   */
  public abstract void updateTaskState(TaskState executionState);

  @Override
  public String toString() {
    return "AbstractTask [id=" + idTask + ", activityStart=" + activityStart + ", activityEnd=" + activityEnd + "]";
  }
}
