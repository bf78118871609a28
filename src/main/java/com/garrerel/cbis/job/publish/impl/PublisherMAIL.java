/*
 * Publishes by email. copyFileTo transfers nothing and only records each file with its size;
 * disconnect sends the mails once all files are known. connect must run first, because it reads
 * the SMTP and link settings, resolves the recipient contacts and creates the MailFactory and the
 * file map used later. At disconnect the total size is compared with the configured limit: within
 * it the files go out as attachments, and beyond it each contact gets a body of download links
 * built by FileUrlUtils. Title, body and footer are expanded per contact by replaceMacro, and the
 * folder and delete operations succeed without doing anything.
 */
package com.garrerel.cbis.job.publish.impl;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.ACLMailDB;
import com.garrerel.cbis.job.ACLMailDBRequest;
import com.garrerel.cbis.job.mail.FileUrlUtils;
import com.garrerel.cbis.job.mail.IMail;
import com.garrerel.cbis.job.mail.MailContact;
import com.garrerel.cbis.job.mail.MailFactory;
import com.garrerel.cbis.utility.PropertiesConverter;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mail Publisher.
 */
public class PublisherMAIL extends AbstractPublisher {

    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(PublisherMAIL.class);

    /**
     * Constants.
     */
    public static final String SMTPHOST = "publish.smtp.host";
    public static final String SMTPPORT = "publish.smtp.port";
    public static final String SMTPUSESSL = "publish.smtp.ssl.use";
    public static final String SMTPUSECREDENTIAL = "publish.smtp.credential.use";
    public static final String SMTPLOGIN = "publish.smtp.login";
    public static final String SMTPPASSWORD = "publish.smtp.password";
    public static final String SMTPMAXATTACHEMENTSIZE = "publish.smtp.attachement.max";
    /**
     * Converts the megabyte limit to bytes, e.g. a limit of 5 gives 5 * 1048576 = 5242880.
     */
    private static final int SMTPMAXATTACHEMENTSIZEMULTIPLICATOR = 1024 * 1024;
    protected final static String SMTPCONTACTGROUP = "publish.smtp.contactgroup";
    protected final static String SMTPURLPROTOCOL = "publish.smtp.url.protocol";
    protected final static String SMTPURLHOST = "publish.smtp.url.host";
    protected final static String SMTPURLPATH = "publish.smtp.url.centreon";
    protected final static String SMTPDEFAULTTITLE = "publish.smtp.default.title";
    protected final static String SMTPDEFAULTBODY = "publish.smtp.default.body";
    protected final static String SMTPDEFAULTFOOTER = "publish.smtp.default.footer";
    protected final static String SMTPMAILFROM = "publish.smtp.from";
    protected final static String SMTPTESTMAILTO = "publish.smtp.test.mailto";
    /**
     * Body prefixes that make mailWithAttachment send one mail per contact instead of one shared
     * Bcc mail. The closing @ is left off because only contains is used.
     */
    private static final List<String> CONTACT_MACRO_LIST = new ArrayList<String>(3);

    static {
        CONTACT_MACRO_LIST.add("@CONTACTNAME");
        CONTACT_MACRO_LIST.add("@CONTACTALIAS");
        CONTACT_MACRO_LIST.add("@CONTACTFULLNAME");
        CONTACT_MACRO_LIST.add("@CONTACTGROUP");
    }

    /**
     * mail factory.
     */
    private MailFactory mailFactory = null;

    /**
     * List of contacts.
     */
    private Collection<MailContact> contacts = null;

    /**
     * Names of the rule's contact groups, for the @CONTACTGROUP@ macro.
     */
    private String contactGroupNames = "";

    /**
     * List of files.
     */
    private Map<File, Long> files = null;

    /**
     * Mail properties.
     */
    private long maxAttachement = 0;
    private String mailTitle = null;
    private String mailBody = null;
    private String mailFooter = null;

    /**
     * From.
     */
    private String from;

    /**
     * Url properties.
     */
    private String serverProtocol;
    private String serverHost;
    private String centreonPath;

    /**
     * Sum of the sizes recorded by copyFileTo, compared in bytes with maxAttachement at
     * disconnect. A file copied twice appears once in files but is counted twice here.
     */
    private long totalSize = 0;

    private String jobName = null;
    /**
     * Stays -1 when archive_id is absent, and is passed unchanged to FileUrlUtils.createUrl for
     * link mails.
     */
    private long archiveId = -1l;
    private long taskId = -1l;

    /**
     * Constructor of the publication.
     * 
     * @param conf
     *            The properties.
     */
    public PublisherMAIL(Properties conf) {
        super(conf);

        // Get job Name to build url
        if (!conf.containsKey("job_name")) {
            logger.debug("Property not found: job_name");
        }
        jobName = conf.getProperty("job_name", "");
        // task_id and archive_id are parsed as int and widened to long, so a non-numeric value
        // throws NumberFormatException from the constructor.
        taskId = Integer.parseInt(conf.getProperty("task_id", "-1"));

        // Get archive Id to build url
        archiveId = Integer.parseInt(conf.getProperty("archive_id", "-1"));
    }

    @Override
    public boolean connect() {

        // Settings are loaded before contacts, and the file map is replaced, so a new connect
        // starts with no recorded files.
        loadPublicationProperties();
        loadContact();

        mailFactory = new MailFactory(conf);
        files = new HashMap<File, Long>();

        return true;
    }

    @Override
    public boolean deleteFile(File file, String subPath) {
        return true;
    }

    @Override
    public boolean disconnect() {
        // contacts is still null when connect did not run or loadContact returned early; the
        // resulting NullPointerException is caught by the last branch, like any send error.
        try {
            // No mail without contact
            if (contacts.isEmpty()) {
                return true;
            }

            // A total equal to the limit is still attached. With the default limit of 0, any files
            // totalling more than 0 bytes go out as links.
            if (totalSize <= maxAttachement) {
                mailWithAttachment();
            } else {
                mailWithoutAttachment();
            }
        } catch (MessagingException e) {
            errorMessage = genericErrorConnect;
            logger.error(genericStartMessage + publicationName + "] Error during connect", e);
            return false;
        } catch (IOException e) {
            errorMessage = genericErrorConnect;
            logger.error(genericStartMessage + publicationName + "] Error during connect", e);
            return false;
        } catch (Exception e) {
            errorMessage = genericErrorConnect;
            logger.error(genericStartMessage + publicationName + "] Error during connect", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean isDirExist(String path) throws Exception {
        return true;
    }

    // Methods for unit test
    public void setMailFactory(MailFactory factory) {
        this.mailFactory = factory;
    }

    @Override
    protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
        return null;
    }

    @Override
    protected boolean copyFileTo(File file, String subPath) {
        try {
            // Nothing is sent here; the size taken now is reused for the attachment decision and
            // for the link body.
            files.put(file, file.length());
            totalSize += file.length();
        } catch (Exception e) {
            logger.error(genericStartMessage + publicationName + "] Error during file copy (" + file.getName() + ")",
                    e);
            errorMessage = genericErrorCopyTo;
            return false;
        }
        return true;
    }

    @Override
    protected boolean mkdirs(String path) {
        return true;
    }

    private void loadContact() {

        // A test address replaces all contact groups with one placeholder contact, and
        // contactGroupNames stays empty.
        if (conf.containsKey(SMTPTESTMAILTO)) {
            String mailTest = conf.getProperty(SMTPTESTMAILTO);
            contacts = new LinkedList<MailContact>();
            contacts.add(new MailContact(-1L, mailTest, "md5LoginTest", "md5PasswordTest", true, "contactNameTest",
                    "contactAliasTest"));
            return;
        }

        String contactGroup = PropertiesConverter.getPropertyString(conf, SMTPCONTACTGROUP, "");
        // An empty property yields one empty group name, so only a value made of commas alone,
        // such as ",", gives a length of 0.
        String[] contactGroupTab = contactGroup.split(",");
        if (contactGroupTab.length == 0) {
            logger.info("[Publication] No user for mail publication");
            return;
        }

        ACLMailDBRequest dbRequest = new ACLMailDBRequest(ConnectionPool.INSTANCE);
        ACLMailDB acl = new ACLMailDB(taskId, contactGroupTab, dbRequest);
        // Contacts come from ACLMailDB for this task and these groups, one per key of the returned
        // map.
        contacts = acl.load().values();
        contactGroupNames = acl.getContactGroupNames();
    }

    private void loadPublicationProperties() {
        serverProtocol = PropertiesConverter.getPropertyString(conf, SMTPURLPROTOCOL, "http");

        // Only "1" selects https; any other value, including the "http" default, gives http.
        if ("1".equalsIgnoreCase(serverProtocol)) {
            serverProtocol = "https";
        } else {
            serverProtocol = "http";
        }

        from = PropertiesConverter.getPropertyString(conf, SMTPMAILFROM, "server@localhost");
        serverHost = PropertiesConverter.getPropertyString(conf, SMTPURLHOST, "default");
        centreonPath = PropertiesConverter.getPropertyString(conf, SMTPURLPATH, "/centreon/");
        maxAttachement = PropertiesConverter.getPropertyLong(conf, SMTPMAXATTACHEMENTSIZE, 0L)
                * SMTPMAXATTACHEMENTSIZEMULTIPLICATOR;
        mailTitle = PropertiesConverter.getPropertyString(conf, SMTPDEFAULTTITLE, "");
        mailBody = PropertiesConverter.getPropertyString(conf, SMTPDEFAULTBODY, "");
        mailFooter = PropertiesConverter.getPropertyString(conf, SMTPDEFAULTFOOTER , "");
    }

    private void mailWithAttachment() throws MessagingException, IOException {

        boolean sendCommonMail = true;
        // Any contact macro prefix in the body forces one mail per contact; the title and footer
        // are not checked.
        for (String macro : CONTACT_MACRO_LIST) {
            if (mailBody.contains(macro)) {
                sendCommonMail = false;
                break;
            }
        }
        for (MailContact contact : contacts) {
            IMail mail = mailFactory.getMail();
            mail.setSentFrom(from);

            setMailContent(mail, contact, mailTitle, mailBody, mailFooter);

            for (File file : files.keySet()) {
                mail.addAttachement(file, file.getName());
            }

            if (!sendCommonMail) {
                mail.setSentTo(contact.getEmail());
                mail.run();
            } else {
                // The shared mail carries the first contact's values for any macros in the title
                // or footer. It is sent once to every address in Bcc, and the loop then stops.
                Collection<String> emails = new ArrayList<String>(contacts.size());
                for (MailContact c : contacts) {
                    emails.add(c.getEmail());
                }
                mail.setSentBcc(emails);

                // send one mail
                mail.run();
                break;
            }
        }
    }

    private void mailWithoutAttachment() throws MessagingException {

        for (MailContact contact : contacts) {

            IMail mail = mailFactory.getMail();
            mail.setSentFrom(from);

            // Links differ per contact, so one mail is always sent per contact. The links follow
            // the body after a blank line, in the file map's iteration order.
            String body = mailBody + "\n\n";

            // Build mail body with urls
            for (Map.Entry<File, Long> entry : files.entrySet()) {
                body = body
                        + FileUrlUtils.createUrl(contact, entry.getKey(), entry.getValue().longValue(), archiveId,
                                serverProtocol, serverHost, centreonPath, jobName);
            }

            setMailContent(mail, contact, mailTitle, body, mailFooter);

            mail.setSentTo(contact.getEmail());
            mail.run();
        }
    }

    private void setMailContent(IMail mail, MailContact contact, String title, String body, String footer)
            throws MessagingException {

        // EXPAND MACRO
        String mailExpandedTitle = replaceMacro(title, contact);
        String mailExpandedBody = replaceMacro(body, contact);
        String mailExpandedFooter = replaceMacro(footer, contact);

        // The title is always set, even when empty; body and footer are set only when they are
        // non-empty after expansion.
        mail.setMailTitle(mailExpandedTitle);

        if (!"".equals(mailExpandedBody)) {
            mail.setMailBody(mailExpandedBody);
        }

        if (!"".equals(mailExpandedFooter)) {
            // The footer is preceded by a blank line, a "--" separator line and another blank
            // line.
            mail.setMailFooter("\n" + "\n" + "--" + "\n" + "\n" + mailExpandedFooter);
        }
    }

    private String replaceMacro(String input, MailContact contact) {

        String token = null;
        String result = input;
        // A token is an @, then non-@ characters, then a closing @. A stray @ pairs with the next
        // one, so in "x@y @DAY@" the match is "@y @" and the day token stays unexpanded.
        Pattern pattern = Pattern.compile("(@[^@]+@)");
        Matcher matcher = pattern.matcher(input);
        // One timestamp serves all date tokens. Month, day and hour are not zero-padded, so March
        // gives "3".
        LocalDateTime now = LocalDateTime.now();
        while (matcher.find()) {
            token = matcher.group(0);

            if ("@YEAR@".equals(token)) {
                // replace swaps every occurrence, and matching runs over the original input, so
                // tokens with no branch below stay as written.
                result = result.replace(token, String.valueOf(now.getYear()));
            } else if ("@MONTH@".equals(token)) {
                result = result.replace(token, String.valueOf(now.getMonthValue()));
            } else if ("@DAY@".equals(token)) {
                result = result.replace(token, String.valueOf(now.getDayOfMonth()));
            } else if ("@HOUR@".equals(token)) {
                result = result.replace(token, String.valueOf(now.getHour()));
            } else if ("@JOBNAME@".equals(token)) {
                result = result.replace(token, jobName);
            } else if ("@REPORTDESIGN@".equals(token)) {
                // A missing report_name gives null, and replace then throws NullPointerException.
                result = result.replace(token, conf.getProperty("report_name"));
            } else if ("@CONTACTNAME@".equals(token)) {
                result = result.replace(token, contact.getContactName());
            } else if ("@CONTACTGROUP@".equals(token)) {
                result = result.replace(token, contactGroupNames);
            } else if ("@CONTACTALIAS@".equals(token)) {
                result = result.replace(token, contact.getContactAlias());
            } else if ("@CONTACTFULLNAME@".equals(token)) {
                result = result.replace(token, contact.getContactName());
            }

        }
        // A whitespace-only result becomes empty, so setMailContent skips that body or footer.
        if (result == null || "".equals(result.trim())) {
            result = "";
        }
        return result;
    }
}
