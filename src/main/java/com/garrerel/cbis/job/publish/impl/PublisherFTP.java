/*
 * Publishes files to an FTP server with Apache Commons Net, using one FTPClient per publisher
 * whose current working directory is state shared by every method. connect logs in, switches to
 * binary passive transfers and refuses a root directory that does not exist. It then creates and
 * enters the complete root path. copyFileTo and deleteFile change into the target folder under
 * that path before acting on the file's local name. Failures are logged, stored in errorMessage
 * and returned as false, and disconnect logs out before closing the socket.
 */
package com.garrerel.cbis.job.publish.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The FTP publisher.
 */
public class PublisherFTP extends AbstractPublisher {

    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(PublisherFTP.class);

    /**
     * Constant properties keys.
     */
    static String PUBLISH_FTP_HOST = "publish.ftp.host";
    static String PUBLISH_FTP_USER = "publish.ftp.user";
    static String PUBLISH_FTP_PORT = "publish.ftp.port";
    static String PUBLISH_FTP_PASSWORD = "publish.ftp.password";
    /**
     * Property keys read but not set by this class: COMPLETE_ROOT_PATH names the folder that
     * connect creates and enters, and ROOT_DIRECTORY names the folder that must already exist.
     */
    static String COMPLETE_ROOT_PATH = "complete_root_path";
    static String ROOT_DIRECTORY = "root_directory";

    /**
     * FTP client.
     */
    protected FTPClient client = new FTPClient();

    /**
     * Constructor.
     * 
     * @param conf
     *            The configurations.
     */
    public PublisherFTP(Properties conf) {
        super(conf);
    }

    @Override
    public boolean connect() {
        // A missing or non-numeric port makes parseInt throw NumberFormatException, which the
        // catch below turns into a false return with the connect error.
        try {

            // Connect to FTP server
            client.connect(conf.getProperty(PublisherFTP.PUBLISH_FTP_HOST),
                Integer.parseInt(conf.getProperty(PublisherFTP.PUBLISH_FTP_PORT)));

            // Authenticate
            client.login(conf.getProperty(PublisherFTP.PUBLISH_FTP_USER),
                conf.getProperty(PublisherFTP.PUBLISH_FTP_PASSWORD));

            // Binary type stops line-ending conversion of the published files, and passive mode
            // has the client open each data connection.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();

            // Don't allow connection on non-existing folder
            if (!isDirExist(buildRootPathOnly())) {
                // isDirExist changes the working directory, so on success the session sits in the
                // root folder until the steps below move it.
                logger.error("[Publish][" + publicationName + "] Error during connection");
                errorMessage = genericErrorRootDoesNotExist;
                return false;
            }

            // Create folder or skip if existing
            mkdirs(conf.getProperty(COMPLETE_ROOT_PATH));

            // Change to working directory
            client.changeWorkingDirectory(conf.getProperty(COMPLETE_ROOT_PATH));
        } catch (Exception e) {
            logger.error("[Publish][" + publicationName + "] Error during connect", e);
            errorMessage = genericErrorConnect;
            return false;
        }
        return true;
    }

    @Override
    public boolean copyFileTo(File file, String subPath) {

        InputStream is = null;

        try {
            is = new FileInputStream(file);
            // storeFile writes into the current working directory, so the directory change must
            // come first. The file keeps its local name.
            // The path is taken from the FTP root, as mkdirs makes it, not from the current folder.
            if (!client.changeWorkingDirectory("/" + conf.getProperty(COMPLETE_ROOT_PATH) + "/" + subPath)
                    || !client.storeFile(file.getName(), is)) {
                // The server's last reply becomes the exception message, so the log shows why the
                // directory change or the store was refused.
                throw new IOException(client.getReplyString());
            }
        } catch (Exception e) {
            logger.error("[Publish][" + publicationName + "] Error during file copy (" + file.getName() + ")", e);
            errorMessage = genericErrorCopyTo;
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failed close is only printed; the copy still returns true.
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean deleteFile(File file, String subPath) {

        // For example, complete root path "reports/daily" and subPath "x" give
        // "/reports/daily/x/", and the session stays in that folder afterwards.
        String fullPath = "/" + conf.getProperty(COMPLETE_ROOT_PATH) + "/" + subPath + "/";
        try {
            if (!client.changeWorkingDirectory(fullPath)) {
                throw new IOException(client.getReplyString());
            }
            // The local File decides between removing a folder and deleting a file; rmd only
            // counts as done on a 2xx reply.
            if (file.isDirectory()) {
                if (!FTPReply.isPositiveCompletion(client.rmd(file.getName()))) {
                    throw new IOException(client.getReplyString());
                }
            } else if (!client.deleteFile(file.getName())) {
                throw new IOException(client.getReplyString());
            }
        } catch (Exception e) {
            logger.error("[Publish][" + publicationName + "] Error during deletion (" + fullPath + " )", e);
            errorMessage = genericErrorDelete;
            return false;
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        try {
            // Logout is sent before the socket is closed, which is closed even if logout fails. An
            // error in either step returns false.
            try {
                client.logout();
            } finally {
                client.disconnect();
            }
        } catch (Exception e) {
            logger.error("[Publish][FTP] Error during disconnect", e);
            errorMessage = genericErrorDisconnect;
            return false;
        }
        return true;
    }

    @Override
    public boolean isDirExist(String fullPathWithProtocol) {
        try {
            // Besides testing existence, a true result leaves the session in that folder. An
            // IllegalStateException or IOException counts as missing.
            return client.changeWorkingDirectory(fullPathWithProtocol);
        } catch (IllegalStateException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean mkdirs(String fullPath) {
        try {
            // Empty segments from leading, trailing or doubled slashes are skipped, so "/a/b/"
            // handles "a" and then "b".
            String[] paths = fullPath.split("/");
            String buildPath = "/";

            client.changeWorkingDirectory(buildPath);

            for (String path : paths) {
                if (path.length() > 0) {
                    try {
                        // Each segment is entered if it exists and created otherwise, relative to
                        // the folder reached so far.
                        if (!client.changeWorkingDirectory(path)) {
                            client.mkd(path);
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                    buildPath += "/" + path;
                    // The absolute path built so far is entered again so the next segment is made
                    // inside it, which leaves the session in the deepest folder.
                    client.changeWorkingDirectory(buildPath);
                }
            }
        } catch (Exception e) {
            logger.error("[Publish][" + publicationName + "] Error during folder creation (" + fullPath + ")", e);
            errorMessage = genericErrorMkdir;
            return false;
        }
        return true;
    }

    @Override
    protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
        // Builds an absolute path with a trailing slash, e.g. "reports" and "daily" give
        // "/reports/daily/".
        return "/" + rootDirectory + "/" + subDirectory + "/";
    }

    /**
     * Build the root path alone, without the sub directory.
     * 
     * @return String The root path.
     */
    private String buildRootPathOnly() {
        // For root_directory "reports" this is "/reports/", the folder connect requires before
        // creating subfolders.
        return "/" + conf.getProperty(ROOT_DIRECTORY) + "/";
    }

}
