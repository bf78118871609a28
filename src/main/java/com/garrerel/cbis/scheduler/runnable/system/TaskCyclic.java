/*
 * Periodic report task whose next generation date and reporting period are recomputed from its
 * configured month, day, day of week and hour. updatePeriod copies these values and replaces a -2
 * day, day of week or hour with an option from BIOption. It then picks yearly, monthly, weekly or
 * daily by which values are not -1 and calls the matching calc method. Each calc method moves
 * genDate to the next occurrence, or to now for an immediate run, and sets the period to the whole
 * unit just before genDate's own unit. When a run finishes, the row goes back to SCHEDULED and the
 * period is recomputed.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.job.run.TaskPeriodicity;
import com.garrerel.cbis.scheduler.TaskList;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 
 * Represent a cyclic task
 * 
 */
public class TaskCyclic extends AbstractTask {
    /**
     * Mutated in place by each updatePeriod call; the getters return their current millisecond
     * value.
     */
    private final GregorianCalendar genDate = new GregorianCalendar();
    private final GregorianCalendar startPeriod = new GregorianCalendar();
    private final GregorianCalendar endPeriod = new GregorianCalendar();

    /**
     * Values as given to the constructor. -1 leaves a field out of the periodicity choice; for
     * day, day of week and hour, -2 takes the value from an option.
     */
    private final int taskHourDB;
    private final int taskDayDB;
    private final int taskMonthDB;
    private final int taskDayOfWeekDB;

    /**
     * Working values rebuilt on every updatePeriod call from the constructor values and the
     * options.
     */
    private volatile int taskHourComputed;
    private volatile int taskDayComputed;
    private volatile int taskMonthComputed;
    private volatile int taskDayOfWeekComputed;
    private volatile int taskMinuteComputed;

    /**
     * Weeks start on Monday.
     */
    private final int FIRST_DAY_OF_WEEK = Calendar.MONDAY;

    /**
     * Set by whichever calc method ran last; it stays null if no calc method has run, for example
     * when all four values are -1.
     */
    private volatile TaskPeriodicity period;

    /**
     * Constructor
     */
    public TaskCyclic(long idTask, long idReport, String name, int taskHour, int taskDay, int taskDayOfWeek,
            int taskMonth, long activityStart, long activityEnd) {
        super(idTask, idReport, name, activityStart, activityEnd);
        this.taskHourDB = taskHour;
        this.taskDayDB = taskDay;
        this.taskDayOfWeekDB = taskDayOfWeek;
        this.taskMonthDB = taskMonth;
        // Computes the first generation date and period straight away.
        updatePeriod(false);
    }

    @Override
    public void computePeriodForImmediateExecution() {
        // true makes the calc method replace genDate with the current time while still deriving
        // the period from it.
        updatePeriod(true);

    }

    @Override
    public long getGenerationDateInMilli() {
        return genDate.getTimeInMillis();
    }

    @Override
    public long getPeriodEndInMilli() {
        return endPeriod.getTimeInMillis();
    }

    @Override
    public TaskPeriodicity getPeriodicity() {
        return period;
    }

    @Override
    public long getPeriodStartInMilli() {
        return startPeriod.getTimeInMillis();
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public void updateScheduler() {
        // Computes the next occurrence before the task is removed from TaskList.
        updatePeriod(false);
        TaskList.INSTANCE.removeTask(this);

    }
    
    @Override
    public void updateTaskState(TaskState executionState) {
        try {
            // Short pause before the write; an interrupt is ignored and the write still happens.
            Thread.sleep(50);
        } catch (Exception e) {
            // DO not care
        }
        // A finished cyclic task is stored as SCHEDULED rather than FINISHED, and its next date is
        // then computed. Only the database row is written here, so getState keeps its previous
        // value.
        if (executionState == TaskState.FINISHED) {
            setTaskStateInDb(TaskState.SCHEDULED.id);
            updateScheduler();
        } else {
            setTaskStateInDb(executionState.id);
        }

    }

    protected synchronized void updatePeriod(boolean immediateExecution) {
        genDate.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
        startPeriod.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
        endPeriod.setFirstDayOfWeek(FIRST_DAY_OF_WEEK);
        genDate.setTimeInMillis(System.currentTimeMillis());
        // Starts from now with seconds forced to 1; milliseconds keep the value from the clock.
        genDate.set(Calendar.SECOND, 1);
        genDate.set(Calendar.MINUTE, 0);

        boolean useMonth = false;
        boolean useDay = false;
        boolean useDayOfWeek = false;
        boolean useHour = false;

        // The task's own fields, unless -2 below reads them from the options.
        taskHourComputed = taskHourDB;
        taskDayComputed = taskDayDB;
        taskDayOfWeekComputed = taskDayOfWeekDB;
        taskMonthComputed = taskMonthDB;
        // The minute always comes from the options (default 0). A non-numeric option makes
        // Integer.parseInt throw NumberFormatException, which propagates out of updatePeriod.
        taskMinuteComputed = Integer.parseInt(BIOption.INSTANCE.getProperty("cyclic.report.generation.minute", "0"));
        if (taskDayDB == -2) {
            taskDayComputed = Integer.parseInt(BIOption.INSTANCE.getProperty("cyclic.report.generation.dayOfMonth", "1"));
        }
        if (taskDayOfWeekDB == -2) {
            taskDayOfWeekComputed =
                    Integer.parseInt(BIOption.INSTANCE.getProperty("cyclic.report.generation.dayOfWeek", "1"));
        }
        if (taskHourDB == -2) {
            taskHourComputed = Integer.parseInt(BIOption.INSTANCE.getProperty("cyclic.report.generation.hour", "1"));
        }

        // Selection tests the constructor values, not the computed ones, so -2 still counts as
        // set. Any month means yearly; otherwise a day means monthly, a day of week means weekly,
        // and hour alone means daily. Example: month -1, day -1, day of week 3, hour 8 gives
        // weekly.
        if (taskMonthDB != -1) {
            useMonth = true;
        }
        if (taskDayDB != -1 && !useMonth) {
            useDay = true;
        }
        if (taskDayOfWeekDB != -1 && !useMonth) {
            useDayOfWeek = true;
        }
        if (taskHourDB != -1 && !useMonth && !useDayOfWeek && !useDay) {
            useHour = true;
        }

        if (useMonth) { // YEARLY report
            calcTaskYear(immediateExecution);
        } else if (useDay) { // MONTHLY report
            calcTaskMonth(immediateExecution);
        } else if (useDayOfWeek) { // WEEKLY report
            calcTaskWeek(immediateExecution);
        } else if (useHour) { // DAILY report
            calcTaskDay(immediateExecution);
        }

    }

    private void calcTaskDay(boolean immediateExecution) {
        genDate.set(Calendar.HOUR_OF_DAY, taskHourComputed);
        genDate.set(Calendar.MINUTE, taskMinuteComputed);
        if (immediateExecution) {
            // An immediate run uses the current time as the generation date, and the period is
            // still the day before it.
            genDate.setTimeInMillis(System.currentTimeMillis());
            // overide generation date setting
        } else if (genDate.getTimeInMillis() < System.currentTimeMillis()) {
            // Example: hour 8, option minute 0, now 10:30. Today 08:00:01 has passed, so genDate
            // moves to tomorrow 08:00:01, and the period runs from today 00:00 to tomorrow 00:00.
            genDate.add(Calendar.DATE, 1);
        }
        // set the period for one day before the report generation date
        endPeriod.setTimeInMillis(genDate.getTimeInMillis());
        endPeriod.set(Calendar.HOUR_OF_DAY, 0);
        endPeriod.set(Calendar.MINUTE, 0);
        endPeriod.set(Calendar.SECOND, 0);
        endPeriod.set(Calendar.MILLISECOND, 0);
        startPeriod.setTimeInMillis(endPeriod.getTimeInMillis());
        startPeriod.add(Calendar.DATE, -1);
        period = TaskPeriodicity.PERIOD_DAILY;
    }

    private void calcTaskMonth(boolean immediateExecution) {
        // The lenient GregorianCalendar rolls a day past the month's end into the next month; for
        // example, 31 in April becomes 1 May.
        genDate.set(Calendar.DAY_OF_MONTH, taskDayComputed);
        genDate.set(Calendar.HOUR_OF_DAY, taskHourComputed);
        genDate.set(Calendar.MINUTE, taskMinuteComputed);
        if (immediateExecution) {
            genDate.setTimeInMillis(System.currentTimeMillis());
            // overide generation date setting
        } else if (genDate.getTimeInMillis() < System.currentTimeMillis()) {
            // Example: day 1, hour 6, now 15 March. 1 March has passed, so genDate becomes 1 April
            // 06:00:01 (option minute 0), and the period runs from 1 March to 1 April.
            genDate.add(Calendar.MONTH, 1);
        }
        // MONTH FORMAT
        endPeriod.setTimeInMillis(genDate.getTimeInMillis());
        endPeriod.set(Calendar.DAY_OF_MONTH, 1);
        endPeriod.set(Calendar.HOUR_OF_DAY, 0);
        endPeriod.set(Calendar.MINUTE, 0);
        endPeriod.set(Calendar.SECOND, 0);
        endPeriod.set(Calendar.MILLISECOND, 0);
        startPeriod.setTimeInMillis(endPeriod.getTimeInMillis());
        startPeriod.add(Calendar.MONTH, -1);
        period = TaskPeriodicity.PERIOD_MONTHLY;
    }

    private void calcTaskWeek(boolean immediateExecution) {
        // Uses Calendar's day numbering, Sunday 1 to Saturday 7, within the current week, whose
        // first day is set to Monday.
        genDate.set(Calendar.DAY_OF_WEEK, taskDayOfWeekComputed);
        genDate.set(Calendar.HOUR_OF_DAY, taskHourComputed);
        genDate.set(Calendar.MINUTE, taskMinuteComputed);
        if (immediateExecution) {
            genDate.setTimeInMillis(System.currentTimeMillis());
            // overide generation date setting
        } else if (genDate.getTimeInMillis() < System.currentTimeMillis()) {
            // Adding 7 to DAY_OF_WEEK moves the date forward one full week.
            genDate.add(Calendar.DAY_OF_WEEK, 7);
        }
        // the period ends on Monday at midnight of the generation week
        endPeriod.setTimeInMillis(genDate.getTimeInMillis());
        // Example: a Wednesday generation date gives a period from the previous Monday 00:00 to
        // this week's Monday 00:00.
        endPeriod.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        endPeriod.set(Calendar.HOUR_OF_DAY, 0);
        endPeriod.set(Calendar.MINUTE, 0);
        endPeriod.set(Calendar.SECOND, 0);
        endPeriod.set(Calendar.MILLISECOND, 0);
        startPeriod.setTimeInMillis(endPeriod.getTimeInMillis());
        startPeriod.add(Calendar.DAY_OF_WEEK, -7);
        period = TaskPeriodicity.PERIOD_WEEKLY;
    }

    private void calcTaskYear(boolean immediateExecution) {
        // Calendar.MONTH is zero-based, so the stored value is used as given and 0 means January.
        genDate.set(Calendar.MONTH, taskMonthComputed);
        genDate.set(Calendar.DAY_OF_MONTH, taskDayComputed);
        genDate.set(Calendar.HOUR_OF_DAY, taskHourComputed);
        genDate.set(Calendar.MINUTE, taskMinuteComputed);
        if (immediateExecution) {
            genDate.setTimeInMillis(System.currentTimeMillis());
            // overide generation date setting
        } else if (genDate.getTimeInMillis() < System.currentTimeMillis()) {
            genDate.add(Calendar.YEAR, 1);
        }
        // YEARLY FORMAT
        endPeriod.setTimeInMillis(genDate.getTimeInMillis());
        // The period is always the whole calendar year before genDate's year.
        endPeriod.set(Calendar.MONTH, Calendar.JANUARY);
        endPeriod.set(Calendar.DAY_OF_MONTH, 1);
        endPeriod.set(Calendar.HOUR_OF_DAY, 0);
        endPeriod.set(Calendar.MINUTE, 0);
        endPeriod.set(Calendar.SECOND, 0);
        endPeriod.set(Calendar.MILLISECOND, 0);
        startPeriod.setTimeInMillis(endPeriod.getTimeInMillis());
        startPeriod.add(Calendar.YEAR, -1);
        period = TaskPeriodicity.PERIOD_YEARLY;
    }

    @Override
    public String toString() {
        return "TaskCyclic [id=" + getIdTask() + ", name=" + getName() + "]";
    }
}
