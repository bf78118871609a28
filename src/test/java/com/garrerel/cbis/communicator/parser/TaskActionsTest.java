/*
 * Drives the task actions through the program's parser in this process. Each test checks the XML
 * answer and its effect on the mod_bi_generation rows, the in-memory TaskList, the scheduler and
 * the runner; two system jobs and the XML attribute helpers are also run directly. The tests share
 * these singletons and the local databases, so each test uses its own task ids (200 to 211).
 */
package com.garrerel.cbis.communicator.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;
import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.scheduler.TaskList;
import com.garrerel.cbis.scheduler.TaskRunner;
import com.garrerel.cbis.scheduler.TaskScheduler;
import com.garrerel.cbis.scheduler.runnable.system.CentreonBiOptionsRunnable;
import com.garrerel.cbis.scheduler.runnable.system.ITaskReportRunnable;
import com.garrerel.cbis.scheduler.runnable.system.TaskCleanupPreStartRunnable;
import com.garrerel.cbis.scheduler.runnable.system.TaskPunctual;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/** The task actions sent to the port, through the program's own parser, and the system jobs. */
class TaskActionsTest {

    /**
     * An SQL expression, not a value: one day (86400 s) after the database clock, so tasks built
     * with it are scheduled but never due during a test.
     */
    private static final String FUTURE = "UNIX_TIMESTAMP() + 86400";

    /**
     * Replaces row id with a task on report 100 that has the given state, cyclic flag and
     * generation time. generation is spliced in as SQL, so "0", FUTURE and "UNIX_TIMESTAMP()" all
     * work.
     */
    private static void task(final int id, final int scheduling, final int cyclic, final String generation)
            throws Exception {
        TestDb.sql("monitoring", "DELETE FROM mod_bi_generation WHERE id = " + id,
                "INSERT INTO mod_bi_generation (id, name, id_report, scheduling, is_cyclic, task_hour, generation_date,"
                        + " report_period_start, report_period_end, activity_start) VALUES (" + id + ", 'task" + id
                        + "', 100, " + scheduling + ", " + cyclic + ", 3, " + generation
                        + ", 1700000000, 1700086400, now() - INTERVAL 1 DAY)");
    }

    /**
     * An in-memory punctual task with no database row. The callers pass the generation time in
     * milliseconds, current time plus 86400000 (one day).
     */
    private static TaskPunctual punctual(final long id, final long generation) {
        return new TaskPunctual(id, 1, "punctual" + id, generation, 0, 1, 0, Long.MAX_VALUE);
    }

    @Test
    void updatetaskSchedulesAndRemovesOneTask() throws Exception {
        task(200, 1, 0, FUTURE);
        // Task 200 is scheduled a day ahead. updatetask answers success under the same action id 7
        // and task id, and leaves the task listed with a pending future.
        assertTrue(TestDb.action("<data><action type=\"updatetask\" id=\"7\"><task id=\"200\"/></action></data>")
                .contains("<action type=\"updatetask\" id=\"7\"><task id=\"200\" success=\"true\" message=\"success\" />"));
        assertNotNull(TaskList.INSTANCE.getTask(200L).getFuture());
        // Once the row is marked as trash, the next updatetask takes the task out of the list
        // instead of scheduling it again.
        TestDb.sql("monitoring", "UPDATE mod_bi_generation SET trash = '1' WHERE id = 200");
        TestDb.action("<data><action type=\"updatetask\" id=\"7\"><task id=\"200\"/></action></data>");
        assertNull(TaskList.INSTANCE.getTask(200L));
    }

    @Test
    void rescheduleSynchronizesWithTheDatabase() throws Exception {
        task(201, 1, 0, FUTURE);
        // Task 201 exists only in the database and 202 only in memory, so a full reschedule must
        // add the first and drop the second.
        TestDb.sql("monitoring", "DELETE FROM mod_bi_generation WHERE id = 202");
        TaskList.INSTANCE.addOrUpdateTask(punctual(202, System.currentTimeMillis() + 86400000L));
        assertTrue(TestDb.action("<data><action type=\"reschedule\" id=\"8\"/></data>")
                .contains("<task success=\"true\" message=\"success\" />"));
        assertNotNull(TaskList.INSTANCE.getTask(201L));
        assertNull(TaskList.INSTANCE.getTask(202L));
        // Tasks that cannot be read are kept.
        TestDb.sql("monitoring", "RENAME TABLE mod_bi_generation TO mod_bi_generation_off");
        try {
            TestDb.action("<data><action type=\"reschedule\" id=\"8\"/></data>");
            TestDb.action("<data><action type=\"updatetask\" id=\"7\"><task id=\"201\"/></action></data>");
        } finally {
            TestDb.sql("monitoring", "RENAME TABLE mod_bi_generation_off TO mod_bi_generation");
        }
        assertNotNull(TaskList.INSTANCE.getTask(201L));
    }

    @Test
    void executeAllRunsFailedCyclicTasksAtOnce() throws Exception {
        // A failed cyclic task with generation time 0 is long overdue. The statements clear its
        // archives and every publication, and give report 100 the sample template so the job can
        // run.
        task(203, TaskState.FAILED.id, 1, "0");
        TestDb.sql("monitoring", "DELETE FROM mod_bi_archives WHERE generation_id = 203",
                "DELETE FROM mod_bi_publication_v01",
                "REPLACE INTO mod_bi_report_v01 (id, name, source, weight) VALUES (100, 'Sample', 'sample.rptdesign', 1)");
        // executeAll answers at once while the job runs in the background, hence the await below.
        assertTrue(TestDb.action("<data><action type=\"executeAll\" id=\"9\"/></data>")
                .contains("<task success=\"true\" message=\"Executing jobs\" />"));
        // The job ran, was archived, and the cyclic task is scheduled again.
        assertEquals("1;", TestDb.await("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 203", "1;"));
        assertEquals("1;", TestDb.query("monitoring", "SELECT COUNT(*) FROM mod_bi_archives WHERE generation_id = 203"));
    }

    @Test
    void canceltaskDropsAQueuedJobAndStopsARunningOne() throws Exception {
        final JobReport job = new JobReport(204, 100, "task204", new Date(), "custom", null, null, 1);
        // Queuing and cancelling inside one block that holds the runner's monitor makes the pair
        // atomic against any runner code synchronized on that object.
        synchronized (TaskRunner.INSTANCE) {
            TaskRunner.INSTANCE.executeJob(job);
            assertTrue(TestDb.action("<data><action type=\"canceltask\" id=\"1\"><task id=\"204\"/></action></data>")
                    .contains("<task id=\"204\" success=\"true\" message=\"Task canceled\" />"));
        }
        // The first cancel removed the job, so a second one finds nothing and answers false.
        assertTrue(TestDb.action("<data><action type=\"canceltask\" id=\"1\"><task id=\"204\"/></action></data>")
                .contains("<task id=\"204\" success=\"false\" message=\"Task cannot be canceled\" />"));

        // A report that would run for five minutes.
        Files.createDirectories(Paths.get("var/reports"));
        // The copy slows down only if the sample template contains exactly "if (i >= 3)". Each
        // pass then sleeps 1000 ms, and the stop test moves from 3 to 300.
        Files.writeString(Paths.get("var/reports/slow.rptdesign"), Files.readString(Paths.get(
                "src/test/resources/reports/sample.rptdesign")).replace("if (i >= 3)", "java.lang.Thread.sleep(1000); if (i >= 300)"));
        // The generation time is now, so the updatetask below makes task 210 due at once. The
        // statements point it at the slow report 101 and give it one hosts parameter and an en_US
        // locale relation.
        task(210, 1, 0, "UNIX_TIMESTAMP()");
        TestDb.sql("monitoring", "UPDATE mod_bi_generation SET id_report = 101 WHERE id = 210",
                "REPLACE INTO mod_bi_report_v01 (id, name, source, weight) VALUES (101, 'Slow', 'slow.rptdesign', 1)",
                "DELETE FROM mod_bi_archives WHERE generation_id = 210",
                "DELETE FROM mod_bi_parameters WHERE generation_id = 210",
                "INSERT INTO mod_bi_parameters VALUES (210, 'hosts', '4')",
                "DELETE FROM mod_bi_generation_locale_relations WHERE generation_id = 210",
                "INSERT INTO mod_bi_locale (name) VALUES ('en_US')",
                "INSERT INTO mod_bi_generation_locale_relations (generation_id, locale_id) VALUES (210, LAST_INSERT_ID())");
        TestDb.action("<data><action type=\"updatetask\" id=\"7\"><task id=\"210\"/></action></data>");
        assertEquals("3;", TestDb.await("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 210", "3;"));
        // It can be cancelled once its report run has started.
        String answer = "";
        // Cancel is retried every 100 ms, at most 100 times (about 10 s), until the answer reports
        // the task canceled; attempts before the run starts may answer otherwise.
        for (int i = 0; i < 100 && !answer.contains("Task canceled"); i++) {
            Thread.sleep(100);
            answer = TestDb.action("<data><action type=\"canceltask\" id=\"1\"><task id=\"210\"/></action></data>");
        }
        assertTrue(answer.contains("<task id=\"210\" success=\"true\" message=\"Task canceled\" />"), answer);
        // After the cancel the row ends in state 10, and the next assertion checks that no archive
        // was written for the stopped run.
        assertEquals("10;", TestDb.await("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 210", "10;"));
        assertEquals("0;", TestDb.query("monitoring", "SELECT COUNT(*) FROM mod_bi_archives WHERE generation_id = 210"));
    }

    @Test
    void updatelocalesEndsVanishedLocalesAndInsertsNewOnes() throws Exception {
        final Path translation = Paths.get("var/resources/translation");
        // Only top-level entries are deleted, so translation files left by earlier runs add no
        // locales.
        if (Files.isDirectory(translation)) {
            for (final File f : translation.toFile().listFiles()) {
                f.delete();
            }
        }
        Files.createDirectories(translation.resolve("sub"));
        // Two empty files: one with no locale suffix and one for it_IT in a subdirectory. xx_XX
        // gets no file.
        Files.write(translation.resolve("messages.properties"), new byte[0]);
        Files.write(translation.resolve("sub/messages_it_IT.properties"), new byte[0]);
        // Every existing locale row is ended a second ago, and fresh en_US and xx_XX rows start a
        // day back. MAX(id) links 205 and 206 to these new rows rather than to same-named rows
        // that earlier runs left ended.
        TestDb.sql("monitoring", "UPDATE mod_bi_locale SET activity_end = now() - INTERVAL 1 SECOND",
                "INSERT INTO mod_bi_locale (name, activity_start) VALUES ('en_US', now() - INTERVAL 1 DAY),"
                        + " ('xx_XX', now() - INTERVAL 1 DAY)",
                "DELETE FROM mod_bi_generation_locale_relations WHERE generation_id IN (205, 206)",
                "INSERT INTO mod_bi_generation_locale_relations (generation_id, locale_id, activity_start)"
                        + " SELECT 205, MAX(id), now() - INTERVAL 1 DAY FROM mod_bi_locale WHERE name = 'xx_XX'",
                "INSERT INTO mod_bi_generation_locale_relations (generation_id, locale_id, activity_start)"
                        + " SELECT 206, MAX(id), now() - INTERVAL 1 DAY FROM mod_bi_locale WHERE name = 'en_US'");
        assertTrue(TestDb.action("<data><action type=\"updatelocales\" id=\"2\"/></data>")
                .contains("<task success=\"true\" message=\"Locale updated\" />"));
        // A row ended at now() stays in its window until that second is over.
        Thread.sleep(1100);
        // Expected: xx_XX, which has no file, is no longer active, it_IT is added, and task 205
        // now shows en_US in the relations view.
        assertEquals("en_US;it_IT;", TestDb.query("monitoring", "SELECT name FROM mod_bi_locale"
                + " WHERE now() BETWEEN activity_start AND activity_end ORDER BY name"));
        assertEquals("205,en_US;206,en_US;", TestDb.query("monitoring", "SELECT r.generation_id, l.name"
                + " FROM mod_bi_generation_locale_relations_v01 r JOIN mod_bi_locale l ON l.id = r.locale_id"
                + " WHERE r.generation_id IN (205, 206) ORDER BY r.generation_id"));
    }

    @Test
    void reportTemplateActionsAnswerThatTheServerIsDisabledAndUnknownOnesAnError() throws Exception {
        // A template action such as updateAllAcl answers with a failed task while the report
        // server is off. Every unknown node, whether an action or not, gets its own Error element,
        // in document order.
        assertTrue(TestDb.action("<data><action type=\"updateAllAcl\" id=\"3\"/></data>").contains(
                "<task success=\"false\" message=\"IServer is disabled. You can change it in the configuration file\" />"));
        assertTrue(TestDb.action("<data><action type=\"nope\" id=\"3\"/><other/></data>")
                .contains("<Error value=\"unknown node : action\" /><Error value=\"unknown node : other\" />"));
    }

    @Test
    void systemJobsFailInterruptedTasksAndLoadOptions() throws Exception {
        task(207, TaskState.RUNNING.id, 0, FUTURE);
        task(208, TaskState.SCHEDULED.id, 0, FUTURE);
        // The pre-start cleanup turns the task left running (207) into state 4 and leaves the
        // scheduled one (208) unchanged.
        new TaskCleanupPreStartRunnable().run();
        assertEquals("207,4;208,1;", TestDb.query("monitoring",
                "SELECT id, scheduling FROM mod_bi_generation WHERE id IN (207, 208) ORDER BY id"));
        TestDb.sql("monitoring", "REPLACE INTO mod_bi_options VALUES ('report.default.color.theme', 'blue')");
        new CentreonBiOptionsRunnable().run();
        assertEquals("blue", BIOption.INSTANCE.getProperty("report.default.color.theme"));
    }

    @Test
    void taskListKeepsUnchangedTasksAndReschedulesChangedOnes() {
        final long later = System.currentTimeMillis() + 86400000L;
        final TaskPunctual first = punctual(209, later);
        first.setScheduling(TaskState.SCHEDULED);
        assertSame(first, TaskList.INSTANCE.addOrUpdateTask(first));
        final Object future = first.getFuture();
        assertNotNull(future);
        // Adding an equal task again keeps the first object in the list with the same future, so
        // nothing is rescheduled.
        assertSame(first, TaskList.INSTANCE.addOrUpdateTask(punctual(209, later)));
        assertSame(future, first.getFuture());

        final TaskPunctual changed = new TaskPunctual(209, 1, "punctual209", later, 0, 1, 5, Long.MAX_VALUE);
        changed.setScheduling(TaskState.SCHEDULED);
        // A task that differs in one constructor argument replaces the first: the old future is
        // cancelled and the new task gets its own.
        assertSame(changed, TaskList.INSTANCE.addOrUpdateTask(changed));
        assertTrue(first.getFuture().isCancelled());
        assertNotNull(changed.getFuture());

        // A pending task is both cancelled and taken out of the scheduler's queue.
        final TaskPunctual other = punctual(211, later);
        other.setScheduling(TaskState.SCHEDULED);
        TaskList.INSTANCE.addOrUpdateTask(other);
        assertTrue(TaskScheduler.INSTANCE.unscheduleTask(other));

        // Synchronizing against an empty list removes task 209 and cancels its future.
        TaskList.INSTANCE.performFullSynchronize(Collections.<ITaskReportRunnable>emptyList());
        assertNull(TaskList.INSTANCE.getTask(209L));
        assertTrue(changed.getFuture().isCancelled());
    }

    @Test
    void xmlUtilitiesFallBackInsteadOfThrowing() {
        final Element e = new Element("task").setAttribute("id", "12").setAttribute("empty", "")
                .setAttribute("null", "NULL").setAttribute("text", "abc");
        // Worked results: "12" gives 12. A missing attribute, the text NULL or non-numeric text
        // gives -1, and an empty one gives -1 as a double. Non-boolean text gives false, and an
        // empty attribute reads as a null string.
        assertEquals(12, XmlUtilities.getAttribInt(e, "id"));
        assertEquals(-1, XmlUtilities.getAttribInt(e, "missing"));
        assertEquals(-1, XmlUtilities.getAttribInt(e, "null"));
        assertEquals(-1, XmlUtilities.getAttribLong(e, "text"));
        assertEquals(-1, XmlUtilities.getAttribDouble(e, "empty"));
        assertEquals(false, XmlUtilities.getAttribBoolean(e, "text"));
        assertNull(XmlUtilities.getAttribString(e, "empty"));
        assertEquals("abc", XmlUtilities.getAttribString(e, "text"));
    }
}
