/*
 * One-off report task whose generation date and period are fixed at construction and reported with
 * the custom periodicity. An immediate-run request changes nothing. Each state is written to the
 * database as received, and updateScheduler only removes the task from TaskList.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.job.run.TaskPeriodicity;
import com.garrerel.cbis.scheduler.TaskList;

/**
 * 
 * Represent a punctual task
 * 
 */
public class TaskPunctual extends AbstractTask {

    private long periodStart = -1;
    private long periodEnd = -1;
    private long generationDate = -1;

    /**
     * Constructor
     */
    public TaskPunctual(long idTask, long idReport, String name, long generationDate, long periodStart, long periodEnd,
            long activityStart, long activityEnd) {
        super(idTask, idReport, name, activityStart, activityEnd);
        this.generationDate = generationDate;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    @Override
    public void computePeriodForImmediateExecution() {
        // Nothing to do
    }

    @Override
    public long getGenerationDateInMilli() {
        return generationDate;
    }

    @Override
    public long getPeriodEndInMilli() {
        return periodEnd;
    }

    @Override
    public TaskPeriodicity getPeriodicity() {
        return TaskPeriodicity.PERIOD_CUSTOM;
    }

    @Override
    public long getPeriodStartInMilli() {
        return periodStart;
    }

    @Override
    public boolean isCyclic() {
        return false;
    }

    @Override
    public void updateScheduler() {
        TaskList.INSTANCE.removeTask(this);
    }

    @Override
    public void updateTaskState(TaskState executionState) {
        // Unlike the cyclic task, FINISHED is stored as is and nothing is rescheduled. Only the
        // database row changes, so getState keeps its previous value.
        setTaskStateInDb(executionState.id);

    }

    @Override
    public String toString() {
        return "TaskPunctual [id=" + getIdTask() + ", name=" + getName() + "]";
    }
}
