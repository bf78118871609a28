/*
 * Sends testpublication actions through TestDb for each publication type: local copy (4), FTP (2),
 * SFTP (1), Samba (3), mail (5) and type 6. Where a server is needed, it is started in-process
 * first, and the test checks both the XML answer and what the server received. publish builds the
 * action with subpath @JOBNAME@/sub, which the assertions show resolving to JobTest/sub under the
 * root. param builds one option element. Servers are stopped in finally blocks so their fixed
 * ports are free for the next test, and ftpServer is shared with ReportPublicationTest.
 */
package com.garrerel.cbis.job.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;
import com.garrerel.cbis.job.publish.impl.PublisherFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The testpublication action against a real server of each type on this machine. */
public class PublicationTest {

    @TempDir
    Path root;

    /**
     * The type goes into the task's value attribute and selects the publisher. The returned string
     * is the raw XML answer of the action.
     */
    static String publish(final int type, final String rootPath, final String params) throws Exception {
        return TestDb.action("<data><action type=\"testpublication\" id=\"1\"><task value=\"" + type + "\" id=\"5\"/>"
                + "<path rootpath=\"" + rootPath + "\" subpath=\"@JOBNAME@/sub\"/><params>" + params
                + "</params></action></data>");
    }

    static String param(final String key, final String value) {
        return "<param key=\"" + key + "\" value=\"" + value + "\"/>";
    }

    /**
     * The fragment a successful test publication answer contains.
     */
    static final String OK = "<task success=\"true\" message=\"Test OK\" />";

    /** The folder is made under root/sub-directory and the test file is deleted again. */
    void assertPublishedUnder(final File dir) {
        // An empty folder shows that the test file was written there and then deleted again.
        assertTrue(dir.isDirectory(), dir.toString());
        assertEquals(0, dir.list().length);
    }

    @Test
    void cpCopiesIntoAnExistingLocalRoot() throws Exception {
        // root exists, so the local copy succeeds and creates root/JobTest/sub.
        assertTrue(publish(4, root.toString(), "").contains(OK));
        assertPublishedUnder(root.resolve("JobTest/sub").toFile());
        assertTrue(publish(4, root + "/missing", "")
                .contains("<task success=\"false\" message=\"Root directory does not exist\" />"));

        // A folder of the report fails when it cannot be made, here because a file has its name.
        Files.createDirectories(root.resolve("out/report_en_US"));
        Files.write(root.resolve("out/report_en_US/index.html"), new byte[1]);
        Files.createDirectories(root.resolve("target"));
        // A plain file already has the name report_en_US in the target, so that folder cannot be
        // made.
        Files.write(root.resolve("target/report_en_US"), new byte[1]);
        final Properties conf = new Properties();
        conf.setProperty(IPublisher.COMPLETE_ROOT_PATH, root.resolve("target").toString());
        // The publisher is built directly from a Properties object with only the complete root
        // path set, without going through the action.
        final IPublisher cp = PublisherFactory.getInstance().createPublisher(PublisherType.CP, conf);
        // copyContentsTo reports the failure as a false return value.
        assertFalse(cp.copyContentsTo(root.resolve("out").toFile(), ""));
    }

    /** An FTP server on port 2121, user publisher/secret whose home is the given folder, and reader/secret. */
    public static FtpServer ftpServer(final Path home) throws Exception {
        // Both users share one home folder. Only publisher gets WritePermission, so reader can log
        // in but cannot upload, which the test below relies on.
        final FtpServerFactory factory = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setPort(2121);
        factory.addListener("default", listener.createListener());
        final BaseUser user = new BaseUser();
        user.setName("publisher");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        final BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("secret");
        reader.setHomeDirectory(home.toString());
        factory.getUserManager().save(reader);
        final FtpServer server = factory.createServer();
        // The server is already listening when it is returned, and the caller must stop it.
        server.start();
        return server;
    }

    @Test
    void ftpPublishesOnAnFtpServer() throws Exception {
        Files.createDirectories(root.resolve("pub"));
        final FtpServer server = ftpServer(root);
        try {
            final String ftp = param("publish.ftp.host", "127.0.0.1") + param("publish.ftp.port", "2121")
                    + param("publish.ftp.user", "publisher");
            // The root 'pub' is relative to the FTP home, so the folder lands in
            // root/pub/JobTest/sub.
            assertTrue(publish(2, "pub", ftp + param("publish.ftp.password", "secret")).contains(OK));
            assertPublishedUnder(root.resolve("pub/JobTest/sub").toFile());
            // With a wrong password the answer only has to report failure; its message is not
            // checked.
            assertTrue(publish(2, "pub", ftp + param("publish.ftp.password", "wrong")).contains("success=\"false\""));
            // A user who may not write: the upload is refused.
            assertTrue(publish(2, "pub", ftp.replace("publisher", "reader") + param("publish.ftp.password", "secret"))
                    .contains("<task success=\"false\" message=\"Error during file copy\" />"));
        } finally {
            server.stop();
        }
    }

    @Test
    void sftpPublishesWithPasswordOrKey() throws Exception {
        Files.createDirectories(root.resolve("files/pub"));
        final JSch jsch = new JSch();
        // A fresh RSA key pair is made each run. The private half is handed to the publisher for
        // key login, and the public half becomes the server's authorized_keys.
        final KeyPair key = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        key.writePrivateKey(root.resolve("id_rsa").toString());
        key.writePublicKey(root.resolve("authorized_keys").toString(), "publisher");
        final SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(2222);
        // The host key is generated on first use and kept in host.ser; the known_hosts entry below
        // is built from it.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("host.ser")));
        server.setPasswordAuthenticator((user, password, session) -> "publisher".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(root.resolve("authorized_keys")));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths are rooted at root/files, so the rule root "/pub" is root/files/pub.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("files")));
        server.start();
        final String home = System.getProperty("user.home");
        // user.home is pointed at the temp folder, so the client's known_hosts lookup finds no
        // entry at first and later finds the file written below. The old value is restored in
        // finally.
        System.setProperty("user.home", root.toString());
        try {
            final String sftp = param("publish.sftp.host", "127.0.0.1") + param("publish.sftp.port", "2222")
                    + param("publish.sftp.user", "publisher");
            // A server whose host key is not known is refused.
            assertTrue(publish(1, "/pub", sftp + param("publish.sftp.auth", "0") + param("publish.sftp.password", "secret"))
                    .contains("<task success=\"false\" message=\"Error during connect\" />"));
            Files.createDirectories(root.resolve(".ssh"));
            // The bracketed host:port form is the known_hosts syntax for a non-default port.
            Files.writeString(root.resolve(".ssh/known_hosts"), "[127.0.0.1]:2222 "
                    + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
            assertTrue(publish(1, "/pub", sftp + param("publish.sftp.auth", "0") + param("publish.sftp.password", "secret"))
                    .contains(OK));
            assertPublishedUnder(root.resolve("files/pub/JobTest/sub").toFile());
            // auth 1 logs in with the key file given by sshkeypath, where auth 0 uses the
            // password.
            assertTrue(publish(1, "/pub", sftp + param("publish.sftp.auth", "1")
                    + param("publish.sftp.sshkeypath", root.resolve("id_rsa").toString())).contains(OK));
            assertTrue(publish(1, "/pub", sftp + param("publish.sftp.auth", "0") + param("publish.sftp.password", "wrong"))
                    .contains("<task success=\"false\" message=\"Error during connect\" />"));
        } finally {
            System.setProperty("user.home", home);
            server.stop();
        }
    }

    /** Needs the Samba share "publish" on /srv/publish that .ci/run sets up. */
    @Test
    void cifsPublishesOnASambaShare() throws Exception {
        // No server is started here, so the host, the share and the user must already exist on the
        // machine.
        final String cifs = param("publish.cifs.host", "127.0.0.1") + param("publish.cifs.user", "publisher");
        // The first path segment, publish, is the share and reports is a folder in it, so the
        // files land under /srv/publish/reports.
        assertTrue(publish(3, "publish/reports", cifs + param("publish.cifs.password", "secret")).contains(OK));
        assertPublishedUnder(new File("/srv/publish/reports/JobTest/sub"));
        assertTrue(publish(3, "publish/reports", cifs + param("publish.cifs.password", "wrong"))
                .contains("<task success=\"false\" message=\"Error during connect\" />"));
        assertTrue(publish(3, "publish/missing", cifs + param("publish.cifs.password", "secret"))
                .contains("<task success=\"false\" message=\"Root directory does not exist\" />"));
    }

    @Test
    void mailSendsTheTestFileToTheTestAddress() throws Exception {
        final GreenMail smtp = new GreenMail(new ServerSetup(3026, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // No root path is needed. The test mail goes to the test address, and the body
            // template's @CONTACTNAME@ is filled with a fixed test name.
            assertTrue(publish(5, "", param("publish.smtp.host", "127.0.0.1") + param("publish.smtp.port", "3026")
                    + param("publish.smtp.test.mailto", "ops@localhost")
                    + param("publish.smtp.default.body", "Hello @CONTACTNAME@")).contains(OK));
            assertEquals(1, smtp.getReceivedMessages().length);
            final String mail = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
            assertTrue(mail.contains("filename=attachment-test.txt"));
            assertTrue(mail.contains("Hello contactNameTest"), mail);
        } finally {
            smtp.stop();
        }
    }

    @Test
    void dropboxWithoutTokenAnswersFailure() throws Exception {
        // With no params at all, the answer is a failure with an empty message.
        assertTrue(publish(6, "", "").contains("<task success=\"false\" message=\"\" />"));
    }
}
