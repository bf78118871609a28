/*
 * Checks where TaskCyclic places its next generation date and which report period that generation
 * covers. It covers daily, weekly, monthly and yearly tasks, -2 settings read from BIOption, and
 * an immediate run. task builds a cyclic task from hour, day of month, day of week and month,
 * where -1 leaves a field unset. nextGeneration checks that the generation lies between now and
 * one period ahead at the expected hour, then returns it for further checks.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.job.run.TaskPeriodicity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TaskCyclicTest {

    private static TaskCyclic task(final int hour, final int day, final int dayOfWeek, final int month) {
        return new TaskCyclic(1, 1, "cyclic", hour, day, dayOfWeek, month, 0, Long.MAX_VALUE);
    }

    private static Calendar at(final long millis) {
        final Calendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        return c;
    }

    /** The next generation is in the future, at the task's own hour, within one period. */
    private static Calendar nextGeneration(final TaskCyclic t, final int hour, final int field) {
        final Calendar gen = at(t.getGenerationDateInMilli());
        // limit is now plus one unit of field, e.g. one day for Calendar.DATE, and the generation
        // must not be later than that.
        final Calendar limit = new GregorianCalendar();
        limit.add(field, 1);
        assertTrue(gen.getTimeInMillis() > System.currentTimeMillis() && !gen.after(limit), gen.getTime().toString());
        assertEquals(hour, gen.get(Calendar.HOUR_OF_DAY));
        return gen;
    }

    @Test
    void dailyTaskCoversTheDayBeforeItsGeneration() {
        final TaskCyclic t = task(3, -1, -1, -1);
        final Calendar gen = nextGeneration(t, 3, Calendar.DATE);
        final Calendar end = at(t.getPeriodEndInMilli());
        // The daily period ends at the midnight that opens the generation day, so a 03:00
        // generation covers the whole previous day.
        assertEquals(gen.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, end.get(Calendar.HOUR_OF_DAY));
        // The third argument is a one-hour tolerance, so a day made shorter or longer by a
        // daylight saving change still passes.
        assertEquals(24L * 3600 * 1000, t.getPeriodEndInMilli() - t.getPeriodStartInMilli(), 3600 * 1000);
        assertEquals(TaskPeriodicity.PERIOD_DAILY, t.getPeriodicity());
    }

    @Test
    void weeklyTaskCoversTheWeekBeforeItsGenerationWeek() {
        final TaskCyclic t = task(4, -1, Calendar.WEDNESDAY, -1);
        final Calendar gen = nextGeneration(t, 4, Calendar.WEEK_OF_YEAR);
        assertEquals(Calendar.WEDNESDAY, gen.get(Calendar.DAY_OF_WEEK));
        final Calendar end = at(t.getPeriodEndInMilli());
        assertEquals(Calendar.MONDAY, end.get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.MONDAY, at(t.getPeriodStartInMilli()).get(Calendar.DAY_OF_WEEK));
        // Monday to Wednesday 04:00 is more than 2 and less than 3 days, so integer division by a
        // day's milliseconds gives 2.
        assertEquals(2, (t.getGenerationDateInMilli() - t.getPeriodEndInMilli()) / (24 * 3600 * 1000));
        assertEquals(TaskPeriodicity.PERIOD_WEEKLY, t.getPeriodicity());
    }

    @Test
    void monthlyTaskWinsOverDayOfWeekAndCoversThePreviousMonth() {
        // Both day of month 2 and Friday are set; the assertions show that the day of month
        // decides and the task counts as monthly.
        final TaskCyclic t = task(5, 2, Calendar.FRIDAY, -1);
        final Calendar gen = nextGeneration(t, 5, Calendar.MONTH);
        assertEquals(2, gen.get(Calendar.DAY_OF_MONTH));
        final Calendar start = at(t.getPeriodStartInMilli());
        final Calendar end = at(t.getPeriodEndInMilli());
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(gen.get(Calendar.MONTH), end.get(Calendar.MONTH));
        // Adding 11 modulo 12 steps back one month with wrap-around, e.g. an end in January (0)
        // gives a start in December (11).
        assertEquals((end.get(Calendar.MONTH) + 11) % 12, start.get(Calendar.MONTH));
        assertEquals(TaskPeriodicity.PERIOD_MONTHLY, t.getPeriodicity());
    }

    @Test
    void yearlyTaskCoversThePreviousYear() {
        final TaskCyclic t = task(6, 3, -1, Calendar.MARCH);
        final Calendar gen = nextGeneration(t, 6, Calendar.YEAR);
        assertEquals(Calendar.MARCH, gen.get(Calendar.MONTH));
        assertEquals(3, gen.get(Calendar.DAY_OF_MONTH));
        final Calendar start = at(t.getPeriodStartInMilli());
        final Calendar end = at(t.getPeriodEndInMilli());
        assertEquals(gen.get(Calendar.YEAR), end.get(Calendar.YEAR));
        assertEquals(end.get(Calendar.YEAR) - 1, start.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, start.get(Calendar.MONTH));
        assertEquals(TaskPeriodicity.PERIOD_YEARLY, t.getPeriodicity());
    }

    @Test
    void minusTwoReadsTheGlobalGenerationOptions() {
        final Properties options = new Properties();
        options.setProperty("cyclic.report.generation.hour", "7");
        options.setProperty("cyclic.report.generation.minute", "30");
        options.setProperty("cyclic.report.generation.dayOfMonth", "4");
        // BIOption.INSTANCE is global, so the options are reset in finally for the other tests.
        BIOption.INSTANCE.setProperties(options);
        try {
            // -2 for hour and day takes 7:30 and day 4 from the options. Day of week and month
            // stay unset, so the generation is checked against a one-month limit.
            final TaskCyclic t = task(-2, -2, -1, -1);
            final Calendar gen = nextGeneration(t, 7, Calendar.MONTH);
            assertEquals(4, gen.get(Calendar.DAY_OF_MONTH));
            assertEquals(30, gen.get(Calendar.MINUTE));
        } finally {
            BIOption.INSTANCE.setProperties(new Properties());
        }
    }

    @Test
    void immediateExecutionGeneratesNowForThePeriodJustEnded() {
        final TaskCyclic t = task(3, -1, -1, -1);
        // Replaces the future generation with one close to now, within a minute as asserted.
        t.computePeriodForImmediateExecution();
        assertTrue(Math.abs(t.getGenerationDateInMilli() - System.currentTimeMillis()) < 60000);
        final Calendar end = at(t.getPeriodEndInMilli());
        // For the daily task, the period that has just ended ends on today's date.
        assertEquals(new GregorianCalendar().get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
    }
}
