/*
 * Runs a local GreenMail SMTP server for each test and checks the mails the engine sends. The
 * testnotification action brings its server settings with the request. Report-job notifications
 * read mail.* options from mod_bi_options and choose recipients through ACL rules. Contacts,
 * groups and rule 30 are seeded once; the server and the mail options are created before each test
 * and removed after it.
 */
package com.garrerel.cbis.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.notify.impl.JobReportNotify;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mails of the testnotification action and of a report job, received by a local SMTP server. */
class MailNotificationTest {

    /**
     * One fixed port, shared by the server and every mail option or param below.
     */
    static final int PORT = 3025;

    GreenMail smtp;

    @BeforeAll
    static void seed() throws Exception {
        // Contact group 20 holds contacts 21, 22, 25, 26 and 27; contact 21 is an admin and 26 has
        // a malformed address. ACL group 24 is granted to contact group 23 (contact 22) and
        // directly to contacts 26 and 27. Rule 30 gives group 24 to generations 300 and 301.
        TestDb.sql("monitoring",
                "DELETE FROM contact WHERE contact_id BETWEEN 21 AND 29",
                "DELETE FROM contactgroup_contact_relation WHERE contactgroup_cg_id IN (20, 23)",
                "DELETE FROM acl_group_contactgroups_relations WHERE acl_group_id = 24",
                "DELETE FROM acl_group_contacts_relations WHERE acl_group_id = 24",
                "DELETE FROM mod_bi_generation_acl_rules_relations WHERE generation_id IN (300, 301)",
                "DELETE FROM mod_bi_acl_rules_group_relation WHERE acl_rules_id = 30",
                "INSERT INTO contact (contact_id, contact_name, contact_alias, contact_email, contact_admin) VALUES"
                        + " (21, 'boss', 'boss', 'boss@localhost', '1'), (22, 'carol', 'carol', 'carol@localhost', '0'),"
                        + " (25, 'dave', 'dave', 'dave@localhost', '0'), (26, 'erin', 'erin', 'not an address', '0'),"
                        + " (27, 'fred', 'fred', 'fred@localhost', '0')",
                "INSERT INTO contactgroup_contact_relation VALUES (21, 20), (22, 20), (25, 20), (26, 20), (27, 20), (22, 23)",
                "INSERT INTO acl_group_contactgroups_relations VALUES (23, 24)",
                "INSERT INTO acl_group_contacts_relations VALUES (26, 24), (27, 24)",
                "INSERT INTO mod_bi_generation_acl_rules_relations VALUES (300, 30), (301, 30)",
                "INSERT INTO mod_bi_acl_rules_group_relation VALUES (30, 24)");
    }

    @BeforeEach
    void startSmtp() throws Exception {
        // A new server for each test, so received messages never carry over.
        smtp = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The account that the credentials test authenticates against.
        smtp.setUser("sender@localhost", "login", "secret");
        smtp.start();
        // Job notifications read these options: server, sender and contact group 20. The delete
        // also clears mail options left by earlier runs.
        TestDb.sql("monitoring", "DELETE FROM mod_bi_options WHERE opt_key LIKE 'mail%'",
                "INSERT INTO mod_bi_options VALUES ('mail.host', '127.0.0.1'), ('mail.port', '" + PORT + "'),"
                        + " ('mail.from', 'sender@localhost'), ('mail.contactgroup', '20'), ('mail.enable', 'false')");
    }

    @AfterEach
    void stopSmtp() throws Exception {
        smtp.stop();
        // Removes the options so they do not leak into tests that read mod_bi_options.
        TestDb.sql("monitoring", "DELETE FROM mod_bi_options WHERE opt_key LIKE 'mail%'");
    }

    private static String testnotification(final String params) throws Exception {
        // Every request carries the server host and port; callers append the sender, recipient and
        // other params.
        return TestDb.action("<data><action type=\"testnotification\" id=\"1\"><params>"
                + "<param key=\"mail.host\" value=\"127.0.0.1\"/><param key=\"mail.port\" value=\"" + PORT + "\"/>"
                + params + "</params></action></data>");
    }

    @Test
    void testnotificationMailsTheTestAttachment() throws Exception {
        final String answer = testnotification("<param key=\"mail.from\" value=\"sender@localhost\"/>"
                + "<param key=\"mail.to\" value=\"admin@localhost\"/><param key=\"mail.default.title\" value=\"Hello\"/>");
        assertTrue(answer.contains("<task success=\"true\" message=\"Test OK\" />"), answer);
        final MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Hello", mails[0].getSubject());
        assertEquals("admin@localhost", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertTrue(GreenMailUtil.getWholeMessage(mails[0]).contains("filename=attachment-test.txt"));
    }

    @Test
    void testnotificationRejectsMalformedAddresses() throws Exception {
        assertTrue(testnotification("<param key=\"mail.from\" value=\"sender@localhost\"/>"
                + "<param key=\"mail.to\" value=\"not an address\"/>")
                .contains("message=\"Mail to : Invalid mail address\""));
        assertTrue(testnotification("<param key=\"mail.from\" value=\"bad address\"/>"
                + "<param key=\"mail.to\" value=\"admin@localhost\"/>")
                .contains("message=\"Mail from : Invalid mail address\""));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void credentialsAreSentOnlyWhenTheirUseIsOn() throws Exception {
        final String mail = "<param key=\"mail.from\" value=\"sender@localhost\"/><param key=\"mail.to\" value=\"a@localhost\"/>"
                + "<param key=\"mail.credential.use\" value=\"1\"/><param key=\"mail.login\" value=\"login\"/>";
        // The server knows this login with another password, so authentication fails and nothing
        // arrives; with the matching password the same mail is delivered.
        testnotification(mail + "<param key=\"mail.password\" value=\"wrong\"/>");
        assertEquals(0, smtp.getReceivedMessages().length);
        testnotification(mail + "<param key=\"mail.password\" value=\"secret\"/>");
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void aclFilterKeepsAdminsAndGrantedContactsWithValidAddresses() {
        // Generation 300 with contact group 20, filtered through rule 30.
        final ACLMailDB acl = new ACLMailDB(300, new String[] {"20"}, new ACLMailDBRequest(ConnectionPool.INSTANCE));
        // boss is an admin, carol is granted through a contact group, fred directly; dave is not
        // granted and erin's address is malformed.
        assertEquals("[21, 22, 27]", new TreeSet<Long>(acl.load().keySet()).toString());
    }

    @Test
    void enableNotificationSwitchesMailOff() throws Exception {
        // Both values are expected to switch notification off: execute still returns true each
        // time, and no mail reaches the server.
        for (final String enable : new String[] {"0", "2"}) {
            TestDb.sql("monitoring", "DELETE FROM mod_bi_generation WHERE id = 301",
                    "INSERT INTO mod_bi_generation (id, name, id_report, scheduling, enable_notification, activity_start)"
                            + " VALUES (301, 'job301', 100, 2, " + enable + ", now() - INTERVAL 1 DAY)");
            final JobReport job = new JobReport(301, 100, "job301", new Date(), "custom", null, null, 1);
            assertTrue(new JobReportNotify(job).execute());
        }
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void finishedReportJobMailsLinksToAdminsAndTheLogToOthers() throws Exception {
        // Rule 30 and enable_notification 1 turn notification on for generation 100; its
        // publications and archives are cleared first.
        ReportJobTest.seed();
        TestDb.sql("monitoring", "DELETE FROM mod_bi_publication_v01", "DELETE FROM mod_bi_archives WHERE generation_id = 100",
                "DELETE FROM mod_bi_generation_acl_rules_relations WHERE generation_id = 100",
                "INSERT INTO mod_bi_generation_acl_rules_relations VALUES (100, 30)",
                "UPDATE mod_bi_generation SET enable_notification = 1 WHERE id = 100");
        TestDb.action("<data><action type=\"updatetask\" id=\"1\"><task id=\"100\"/></action></data>");
        // The job is started through updatetask, and the test waits for the row to reach state 2
        // before reading mails.
        assertEquals("2;", TestDb.await("monitoring", "SELECT scheduling FROM mod_bi_generation WHERE id = 100", "2;"));
        // Delivery may trail the state change, so the test waits up to 10 s for three messages.
        smtp.waitForIncomingEmail(10000, 3);
        final MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(3, mails.length);
        final List<String> seen = new ArrayList<String>();
        for (final MimeMessage mail : mails) {
            final String text = GreenMailUtil.getWholeMessage(mail);
            assertTrue(mail.getSubject().startsWith("[Job Finished] "), mail.getSubject());
            // A BCC mail carries no recipient header, so getAllRecipients is null and the mail is
            // tagged bcc. The markers record whether the text holds download links or a job100_
            // log attachment.
            seen.add((mail.getAllRecipients() == null ? "bcc" : mail.getAllRecipients()[0].toString())
                    + (text.contains("download_archive.php") ? ":links" : "")
                    + (text.contains("filename=job100_") ? ":log" : ""));
        }
        // Sorting makes the comparison independent of arrival order.
        Collections.sort(seen);
        // One mail with links to the admin; one BCC mail with the log, received by carol and fred.
        assertEquals("[bcc:log, bcc:log, boss@localhost:links]", seen.toString());
    }
}
