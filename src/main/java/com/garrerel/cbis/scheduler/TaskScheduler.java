package com.garrerel.cbis.scheduler;

import com.garrerel.cbis.config.LoggingConfiguration;
import com.garrerel.cbis.scheduler.runnable.system.ITaskReportRunnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class TaskScheduler.<br />
 * This class is used to schedule report tasks.
 * 
 */
public enum TaskScheduler {
    
    /** The instance. */
    INSTANCE;
    
    /** The Centreon Connector System logger. */
    private static final Logger logger = LogManager.getLogger(TaskScheduler.class);
    
    /** The executor. */
    private final ScheduledThreadPoolExecutor executor;
    
    /** The scheduled futures. */
    private final Map<Long, ScheduledFuture<?>> scheduledFutures;
    
    /**
     * Instantiates a new task scheduler.
     */
    private TaskScheduler() {
	// Holds at most one future per task id; cancelIfScheduled relies on this.
	scheduledFutures = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
	// Twenty core threads run report tasks. setMaxConcurentThread can change that.
	executor = new ScheduledThreadPoolExecutor(20);
    }
    
    /**
     * Schedules a task according to its generation date.
     * 
     * @param task the task to schedule
     */
    public void scheduleTask(final ITaskReportRunnable task) {
	// Delay equals generation time minus now. A past date gives a negative delay, which the
	// executor runs at once; for example, 1000 ms ago gives -1000.
	scheduleTask(task, task.getGenerationDateInMilli() - System.currentTimeMillis());
    }
    
    /**
     * Schedules a task.
     * 
     * @param task the task to schedule
     * @param timeLeft the time left before the task needs to be executed
     */
    public synchronized void scheduleTask(final ITaskReportRunnable task, final long timeLeft) {
	long taskId = task.getIdTask();
	// Within this synchronized method, any earlier future for the id is cancelled first, so only
	// one run per id stays pending.
	cancelIfScheduled(taskId);

	ScheduledFuture<?> future = executor.schedule(task, 
		timeLeft, TimeUnit.MILLISECONDS);		

	// The future is kept on the task for unscheduleTask, and in the map for cancelIfScheduled.
	task.setFuture(future);
	scheduledFutures.put(taskId, future);
	logger.info("Scheduled {}, generation=" 
            + LoggingConfiguration.format.format(task.getGenerationDateInMilli())
	    + ", start=" 
            + LoggingConfiguration.format.format(task.getPeriodStartInMilli())
            + ", end=" 
            + LoggingConfiguration.format.format(task.getPeriodEndInMilli()),
            task);
	logger.trace("Scheduled Tasks{}", getFuturesAsString());
    }
    
    /**
     * This method removes the job from the internal job list (which
     * is used for unscheduling).
     * 
     * @param jobId the job ID
     */
    public synchronized void notifyJobDone(final long jobId) {
	scheduledFutures.remove(jobId);
    }
    
    /**
     * Returns a string with all the futures.
     * 
     * @return String
     */
    public synchronized String getFuturesAsString() {
	StringBuilder futureList = new StringBuilder();
	futureList.append("\n--------------------\n");
	for (Long key : scheduledFutures.keySet()) {
	    ScheduledFuture<?> scheduledFuture = scheduledFutures.get(key);
	    futureList.append("   - " + key + " = " + 
		    (scheduledFuture.isDone() ? " done" : " still scheduled") 
		    + "\n");
	}
	futureList.append("\n--------------------\n");
	return futureList.toString();
    }
    
    /**
     * Sets the corePoolSize of the ThreadPoolExecutor instance. This method 
     * also allows to change the number of concurrent jobs.
     * 
     * @param corePoolSize The maximum number of concurrent jobs.
     * @return the actual core pool size
     */
    public int setMaxConcurentThread(final int corePoolSize) {
        if (corePoolSize < 1) {
            // Values below 1 are raised to 1; for example, 0 gives a core size of 1.
            executor.setCorePoolSize(1);
        } else {
            executor.setCorePoolSize(corePoolSize);
        }
        return executor.getCorePoolSize();
    }
    
    /**
     * Un-schedules a task.
     * 
     * @param task the task to remove
     * @return true if the task has been both canceled and removed from the executor
     */
    public boolean unscheduleTask(final ITaskReportRunnable task) {
	if (task == null) {
	    return false;
	}
	ScheduledFuture<?> future = task.getFuture();
	// A task with no future is treated as already unscheduled.
	if (future == null) {
	    return true;
	}

	// Cancel the future, then drop it and canceled entries from the executor queue
	boolean canceled = future.cancel(true);
	// cancel(true) interrupts the task if it is running. purge drops every cancelled entry from
	// the queue. The method returns true only if both cancel and remove succeeded.
	boolean removed = executor.remove((Runnable) future);
	executor.purge();
	// Submitted minus completed tasks; an approximate figure.
	logger.trace("Task count in queue : " + (executor.getTaskCount() 
		- executor.getCompletedTaskCount()));
	logger.debug("Removed " + task);

	return (removed && canceled);
    }
    
    /**
     * Cancel if a task with the same id is scheduled
     * to avoid to have two tasks with the same id scheduled.
     * 
     * @param taskId the task ID.
     */
    private void cancelIfScheduled(final long taskId) {
	ScheduledFuture<?> futureOnSameTask = scheduledFutures.get(taskId);
	if (futureOnSameTask != null) {
	    futureOnSameTask.cancel(true);
	    scheduledFutures.remove(taskId);
	}
    }
}
