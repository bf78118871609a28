package com.garrerel.cbis.scheduler;

import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.scheduler.runnable.system.ITaskReportRunnable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class TaskList.<br />
 * This class is used to store all the tasks that have been
 * loaded in the system.
 * 
 *
 */
public enum TaskList {
    
    /** The instance. */
    INSTANCE;
    
    /** The Centreon Connector System logger. */
    private static final Logger logger = LogManager.getLogger(TaskList.class);
    
    /** The hash task. */
    private final Map<Long, ITaskReportRunnable> hashTask;
    
    /**
     * Instantiates a new task list.
     */
    private TaskList() {
	// Keyed by task id, so there is at most one task per id. A concurrent map lets the
	// unsynchronized methods read and write while performFullSynchronize holds the lock.
	hashTask = new ConcurrentHashMap<Long, ITaskReportRunnable>();
    }
    
    /**
     * This methods updates a task that already exists or otherwise creates it.
     * 
     * @param task The task
     * @return The task
     */
    public ITaskReportRunnable addOrUpdateTask(final ITaskReportRunnable task) {
	// The returned instance is always the one left in the map. An unchanged task keeps the stored
	// instance and its existing schedule. A changed one replaces it and is rescheduled only if its
	// state is SCHEDULED.
	logger.trace("Updating task {}", task.getName());
	ITaskReportRunnable oldTask = hashTask.get(task.getIdTask());
	if (oldTask != null) {
	    if (oldTask.equal(task)) {
		logger.trace("Task already up to date");
		return oldTask;
	    } else {
	        // We are going to update this task, if it is scheduled, remove it from the scheduler
	        logger.trace("Task {} no longer up to date, removing it", task.getName());
		// Cancels the old instance's future before the new instance takes its id below.
		removeTask(oldTask);
	    }
	} else {
	    logger.info("Created task {}", task.getName());
	}
	
	hashTask.put(task.getIdTask(), task);
	// Tasks in any other state are stored but not scheduled.
	if (task.getState() == TaskState.SCHEDULED) {
	    logger.debug("Scheduling {}", task);
	    TaskScheduler.INSTANCE.scheduleTask(task);
	}
	
	return task;
    }
    
    /**
     * Registers the task and schedules it for immediate execution.
     * 
     * @param task The task
     */
    public void executeTask(final ITaskReportRunnable task) {
	// Replaces any stored task with the same id. The scheduler cancels any future already held
	// under that id.
	hashTask.put(task.getIdTask(), task);
	// Runs before scheduling, because scheduleTask logs the period start and end.
	task.computePeriodForImmediateExecution();
	TaskScheduler.INSTANCE.scheduleTask(task, 0);
    }
    
    /**
     * This method returns the task specified.
     * 
     * @param id ID of the specified task
     * @return The task
     */
    public ITaskReportRunnable getTask(final Long id) {
	return hashTask.get(id);
    }
    
    /**
     * This method synchronizes the in-memory repository with the
     * list of task returned by the database.
     * 
     */
    public synchronized void performFullSynchronize(final List<ITaskReportRunnable> tasksFromDatabase) {
        try {
            logger.trace("Performing task list synchronization\n"
                + "Memory={}\nDatabase={}",
                displayTaskList(hashTask.values()),
                displayTaskList(tasksFromDatabase));

            // For all the tasks we have in the database, add them or update them
            LinkedList<ITaskReportRunnable> newList = new LinkedList<ITaskReportRunnable>();
            // Keeps the instance addOrUpdateTask returns, so the removeAll below matches what is
            // actually stored in the map.
            for (ITaskReportRunnable task : tasksFromDatabase) {
                ITaskReportRunnable updatedTask = addOrUpdateTask(task);
                newList.add(updatedTask);
            }

            // Now we can remove tasks that are in memory and not in db anymore
            LinkedList<ITaskReportRunnable> tasksToRemove = new LinkedList<ITaskReportRunnable>();
            // Copied into a list because removeTask changes the map being read. An empty database
            // list removes every task.
            tasksToRemove.addAll(hashTask.values());
            tasksToRemove.removeAll(newList);

            for (ITaskReportRunnable task : tasksToRemove) {
                removeTask(task);
            }
            logger.debug("Performed task list synchronization {}",
                displayTaskList(hashTask.values()));
            logger.debug("ScheduledFutures : " + TaskScheduler.INSTANCE.getFuturesAsString());
        } catch (Exception e) {
            logger.error("Error during task synchronization", e);
        }
    }
    
    /**
     * Removes the task from memory and from scheduled task.
     * 
     * @param task the task to remove
     */
    public void removeTask(final ITaskReportRunnable task) {
	// The map entry is removed even when unscheduling fails; the result is only logged.
	hashTask.remove(task.getIdTask());
	boolean removed = TaskScheduler.INSTANCE.unscheduleTask(task);
	logger.trace((removed ? "Removed" : "Failed to remove") + " {}", task);
    }
    
    /**
     * Removes the task based on its ID.
     * 
     * @param taskId the task ID
     */
    public void removeTask(final long taskId) {
	// An unknown id does nothing.
	ITaskReportRunnable task = getTask(taskId);
	if (task != null) {
	    removeTask(task);
	}
    }

    /**
     * Returns a string with all the tasks.
     * 
     * @param list List of task
     * @return String
     */
    private static String displayTaskList(final Collection<ITaskReportRunnable> list) {
	StringBuilder taskList = new StringBuilder("\n");
	taskList.append("====================\n");
	for (ITaskReportRunnable task : list) {
	    taskList.append("   - " + task.getIdTask() + " = " + task.getName() + "\n");
	}
	taskList.append("====================\n");
	return taskList.toString();
    }
}
