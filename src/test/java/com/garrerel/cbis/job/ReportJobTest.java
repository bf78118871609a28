/*
 * Runs report generation end to end against the monitoring database. seed copies a design file
 * into place and writes the rows for generation 100: one report with nine outputs, two locales,
 * parameters, and a local publication rule that points into a temporary folder. The first test
 * sends an updatetask action and waits for the task's scheduling column to become 2. It then
 * checks the archive row, the published file for every locale and format, the job log and the
 * content of one CSV. The second test asks for the design's parameter list. seed is static and
 * ReportPublicationTest calls it too, so it must stay rerunnable.
 */
package com.garrerel.cbis.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportJobTest {

    /**
     * These are the same nine names, in the same order, as output ids 1 to 9 seeded into
     * mod_bi_generation_output; the test expects one published output per name and locale.
     */
    static final String[] FORMATS = {"pdf", "html", "xlsx", "docx", "pptx", "csv", "odt", "odp", "ods"};

    /**
     * Static so that the static seed can write this path into the publication row's
     * root_directory.
     */
    @TempDir
    static Path published;

    @BeforeAll
    static void seed() throws Exception {
        // The design is copied under var/reports, relative to the working directory, because the
        // report row's source holds only the file name.
        Files.createDirectories(Paths.get("var/reports"));
        Files.copy(Paths.get("src/test/resources/reports/sample.rptdesign"), Paths.get("var/reports/sample.rptdesign"),
                StandardCopyOption.REPLACE_EXISTING);
        // Deletes run first so that repeated seeding starts from the same rows, and REPLACE is
        // used for rows with fixed ids. mod_bi_locale is never emptied, so each seed adds another
        // en_US and fr_FR row; the relation insert therefore picks MAX(id) per name to link one
        // row per locale. The period bounds are epoch seconds 86400 apart, which is one day and
        // matches the archive assertion. activity_start lies a day back.
        TestDb.sql("monitoring",
                "DELETE FROM mod_bi_generation WHERE id = 100",
                "DELETE FROM mod_bi_archives WHERE generation_id = 100",
                "DELETE FROM mod_bi_publication_v01",
                "DELETE FROM mod_bi_generation_output_relations_V01 WHERE generation_id = 100",
                "DELETE FROM mod_bi_generation_locale_relations WHERE generation_id = 100",
                "DELETE FROM mod_bi_parameters WHERE generation_id = 100",
                "REPLACE INTO mod_bi_report_v01 (id, name, source, weight) VALUES (100, 'Sample', 'sample.rptdesign', 1)",
                "REPLACE INTO mod_bi_generation_output (id, name) VALUES (1,'pdf'),(2,'html'),(3,'xlsx'),(4,'docx'),"
                        + "(5,'pptx'),(6,'csv'),(7,'odt'),(8,'odp'),(9,'ods')",
                "INSERT INTO mod_bi_generation_output_relations_V01 SELECT 100, id FROM mod_bi_generation_output",
                "INSERT INTO mod_bi_locale (name) VALUES ('en_US'), ('fr_FR')",
                "INSERT INTO mod_bi_generation_locale_relations (generation_id, locale_id)"
                        + " SELECT 100, MAX(id) FROM mod_bi_locale GROUP BY name HAVING name IN ('en_US', 'fr_FR')",
                "INSERT INTO mod_bi_parameters VALUES (100, 'title', 'Hello'), (100, 'hosts', '4'), (100, 'hosts', '7')",
                "INSERT INTO mod_bi_publication_v01 (id, publication_type_id, name, root_directory, sub_directory,"
                        + " is_default, publish_job_log) VALUES (100, 4, 'local', '" + published + "', '@JOBNAME@', 1, 1)",
                "INSERT INTO mod_bi_generation (id, name, id_report, scheduling, is_cyclic, generation_date,"
                        + " report_period_start, report_period_end, activity_start)"
                        + " VALUES (100, 'job100', 100, 1, 0, UNIX_TIMESTAMP(), 1700000000, 1700086400, now() - INTERVAL 1 DAY)");
    }

    @Test
    void punctualTaskIsGeneratedArchivedAndPublished() throws Exception {
        // The task id inside the action selects generation 100. The answer only acknowledges the
        // request, and the run happens afterwards.
        final String answer = TestDb.action("<data><action type=\"updatetask\" id=\"1\"><task id=\"100\"/></action></data>");
        assertTrue(answer.contains("<task id=\"100\" success=\"true\""), answer);

        // await polls the query until it returns the expected text; 2 is the value the job leaves
        // after a successful run.
        assertEquals("2;", TestDb.await("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 100", "2;"));
        assertEquals("2023-11-14,2023-11-15;", TestDb.query("monitoring",
                "SELECT period_start, period_end FROM mod_bi_archives WHERE generation_id = 100"));
        // sub_directory '@JOBNAME@' resolves to the generation name, so the outputs land in
        // published/job100.
        final File[] files = published.resolve("job100").toFile().listFiles();
        final String names = Arrays.stream(files).map(File::getName).sorted().collect(Collectors.joining(" "));
        for (final String locale : new String[] {"en_US", "fr_FR"}) {
            for (final String format : FORMATS) {
                // Each output ends in _locale.format, except html, whose output ends in _locale
                // with no extension; ReportPublicationTest shows it is a folder.
                final String suffix = "_" + locale + ("html".equals(format) ? "" : "." + format);
                assertTrue(Arrays.stream(files).anyMatch(f -> f.getName().endsWith(suffix)), suffix + " in " + names);
            }
        }
        // publish_job_log = 1 on the publication row is what puts the job log next to the outputs.
        final File log = Arrays.stream(files).filter(f -> f.getName().endsWith(".log")).findFirst().get();
        assertTrue(Files.readString(log.toPath()).contains("Success of the RUN step for job job100"));
        // Multi-value parameter and a date given as epoch seconds, converted for the design; the
        // design's null column gives an empty cell.
        final File csv = Arrays.stream(files).filter(f -> f.getName().endsWith("en_US.csv")).findFirst().get();
        assertTrue(Files.readString(csv.toPath()).contains("Hello 2 1700000000;\n"), Files.readString(csv.toPath()));
    }

    @Test
    void getReportParameterListsTheDesignParameters() throws Exception {
        // Asks for the parameters of report 100's design. The expected fragment lists them in
        // design order, each with its kind and type code.
        final String answer = TestDb.action("<data><action type=\"getReportParameter\" id=\"100\"/></data>");
        assertTrue(answer.contains("<ReportParam><title value=\"simple\" type=\"1\" /><hosts value=\"multi-value\""
                + " type=\"6\" /><dateStart value=\"simple\" type=\"4\" /><lang value=\"simple\" type=\"1\" /></ReportParam>"),
                answer);
    }
}
