/*
 * Checks how a report job's outcome depends on its publication rules. With a failing non-default
 * rule the job still succeeds, while the default FTP rule and a global Samba rule publish. A
 * failing default rule, or a rule table that cannot be read, fails the job. Each test reseeds
 * generation 100 through ReportJobTest.seed and replaces the publication rows. It then runs the
 * job with runJob100, which returns the final scheduling value.
 */
package com.garrerel.cbis.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;
import com.garrerel.cbis.job.publish.PublicationTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a report job folds the results of its publication rules. */
class ReportPublicationTest {

    @TempDir
    Path ftpHome;

    /**
     * Resetting scheduling to 1 lets the same task run again. The await query yields 1 once
     * scheduling reaches 2 (success) or 4 (failure), and the final value, e.g. "2;", is then read
     * separately.
     */
    static String runJob100() throws Exception {
        TestDb.sql("monitoring", "UPDATE mod_bi_generation SET scheduling = 1 WHERE id = 100");
        TestDb.action("<data><action type=\"updatetask\" id=\"1\"><task id=\"100\"/></action></data>");
        TestDb.await("monitoring", "SELECT scheduling IN (2, 4) FROM mod_bi_generation WHERE id = 100", "1;");
        return TestDb.query("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 100");
    }

    @Test
    void failingNonDefaultRuleOnlyWarnsWhileTheFtpRulePublishes() throws Exception {
        ReportJobTest.seed();
        // The FTP rule's root_directory 'pub' must already exist under the FTP user's home.
        Files.createDirectories(ftpHome.resolve("pub"));
        final Path share = Paths.get("/srv/publish/reports/job100");
        if (Files.exists(share)) {
            // Reverse order deletes children before their folders, so results left by an earlier
            // run cannot satisfy the share assertion below.
            Files.walk(share).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Rule 101 is non-default and points at a missing root, 102 is the default FTP rule, and
        // 104 is a global Samba rule; options are keyed by rule id.
        TestDb.sql("monitoring", "DELETE FROM mod_bi_publication_v01", "DELETE FROM mod_bi_publication_options",
                "INSERT INTO mod_bi_publication_v01 (id, publication_type_id, name, root_directory, sub_directory,"
                        + " is_default, is_global) VALUES (101, 4, 'broken', '/nonexistent', 'x', 0, 1),"
                        + " (102, 2, 'ftp', 'pub', '@JOBNAME@', 1, 0), (104, 3, 'smb', 'publish/reports', '@JOBNAME@', 0, 1)",
                "INSERT INTO mod_bi_publication_options VALUES (102, 'publish.ftp.host', '127.0.0.1'),"
                        + " (102, 'publish.ftp.port', '2121'), (102, 'publish.ftp.user', 'publisher'),"
                        + " (102, 'publish.ftp.password', 'secret'), (104, 'publish.cifs.host', '127.0.0.1'),"
                        + " (104, 'publish.cifs.user', 'publisher'), (104, 'publish.cifs.password', 'secret')");
        final FtpServer ftp = PublicationTest.ftpServer(ftpHome);
        try {
            assertEquals("2;", runJob100());
        } finally {
            // Stopping in finally frees port 2121 for PublicationTest even when the job fails.
            ftp.stop();
        }
        // The Samba share of .ci/run gets the html folders too.
        assertTrue(share.toFile().listFiles(f -> f.isDirectory())[0].toPath()
                .resolve("index.html").toFile().isFile());
        final String[] files = ftpHome.resolve("pub/job100").toFile().list();
        // Nine formats times two locales gives 18 entries, the html outputs being folders. This
        // rule does not set publish_job_log, so no log is counted.
        assertEquals(18, files.length, String.join(" ", files));
        assertTrue(ftpHome.resolve("pub/job100").toFile().listFiles(f -> f.isDirectory())[0].toPath()
                .resolve("index.html").toFile().length() > 0);
    }

    @Test
    void failingDefaultRuleFailsTheJob() throws Exception {
        ReportJobTest.seed();
        TestDb.sql("monitoring", "DELETE FROM mod_bi_publication_v01",
                "INSERT INTO mod_bi_publication_v01 (id, publication_type_id, name, root_directory, sub_directory,"
                        + " is_default) VALUES (103, 4, 'broken', '/nonexistent', 'x', 1)");
        // 4 is the scheduling value a failed job leaves.
        assertEquals("4;", runJob100());
        // So does a publication list that cannot be read.
        ReportJobTest.seed();
        // Another activity start, as a new version of the task has, so the task list schedules it again
        // even when both seeds fall within the same second.
        TestDb.sql("monitoring", "UPDATE mod_bi_generation SET activity_start = activity_start - INTERVAL 1 HOUR WHERE id = 100",
                "RENAME TABLE mod_bi_publication_v01 TO mod_bi_publication_off");
        try {
            // Renaming the table makes the rule query fail; the finally block renames it back so
            // that later tests find it.
            assertEquals("4;", runJob100());
        } finally {
            TestDb.sql("monitoring", "RENAME TABLE mod_bi_publication_off TO mod_bi_publication_v01");
        }
    }
}
