/*
 * Uploads files, deletes files and creates folders in a Dropbox account through the Dropbox v2
 * SDK. connect reads the user token from the shared properties, builds the DbxClientV2 client and
 * checks it by fetching the current account. copyFileTo, deleteFile and mkdirs all use that
 * client, so connect must succeed first; disconnect only drops the client. SDK errors come back as
 * a false return, while isDirExist always throws.
 */
package com.garrerel.cbis.job.publish.impl;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.report.model.api.IllegalOperationException;

/**
 * Dropbox publisher.
 * 
 */
public class PublisherDropbox extends AbstractPublisher {

    /**
     * logger for dropbox publisher.
     */
    private static final Logger logger = LogManager.getLogger(PublisherDropbox.class);

    /**
     * Dropbox properties constants.
     */
    public static final String DROPBOX_APP_KEY = "publish.dropbox.app_key";
    public static final String DROPBOX_APP_SECRET = "publish.dropbox.app_secret";
    /**
     * Property key for the user token; loadProperties only checks that this key is present, not
     * that its value is non-empty.
     */
    public static final String DROPBOX_ACCESS_TOKEN = "publish.dropbox.user.token";

    /**
     * User access token for dropbox.
     */
    private String accessToken = "";

    /**
     * New Dropbox client.
     */
    private DbxClientV2 client;

    /**
     * Constructor.
     * 
     * @param conf
     *            The properties.
     */
    public PublisherDropbox(Properties conf) {
        super(conf);
    }

    @Override
    protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
        // Joins the parts with slashes and no leading slash, e.g. "reports" and "daily" give
        // "reports/daily/".
        String folderName = rootDirectory + "/" + subDirectory + "/";
        return folderName;
    }

    @Override
    public boolean connect() {
        // The token is read on each connect, so property changes made after construction are
        // picked up here.
        boolean tokenFoundInConf = loadProperties(conf);

        if (tokenFoundInConf == false) {
            return false;
        }
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("CentreonBI/1.0")
                .withUserLocale(Locale.getDefault().toString()).build();
        client = new DbxClientV2(config, accessToken);

        try {
            // Fetching the account is a cheap round trip that fails with a DbxException when the
            // token is rejected, and that failure becomes a false return.
            FullAccount account = client.users().getCurrentAccount();
            return (account.getName().getDisplayName() != null);
        } catch (DbxException e) {
            logger.error("Error while getting user account information", e);
            return false;
        }
    }

    @Override
    protected boolean copyFileTo(File file, String path) {
        FileInputStream inputStream = null;
        boolean success = true;

        // The target folder comes from the sub_directory property plus the caller's path, not from
        // buildCompleteRootPath, and is normalised to start and end with a slash.
        String targetPath = conf.getProperty("sub_directory");
        if (targetPath == null) {
            targetPath = "/";
        }

        if (!targetPath.startsWith("/")) {
            targetPath = "/" + targetPath;
        }

        if (!targetPath.endsWith("/")) {
            targetPath += "/";
        }

        try {
            inputStream = new FileInputStream(file);
            if (path != null && !path.equals("")) {
                targetPath += path;
            }

            if (!targetPath.endsWith("/")) {
                targetPath += "/";
            }

            // This removes one trailing slash and the next line adds one back, so sub_directory
            // "reports" with path "daily" uploads to "/reports/daily/file.pdf".
            if (targetPath.endsWith("/")) {
                targetPath = targetPath.substring(0, targetPath.length() - 1);
            }

            targetPath = targetPath + "/";

            // The file length tells the SDK the upload size. Any exception, including one from a
            // null client before connect, is printed and gives false.
            client.files().upload(targetPath + file.getName()).uploadAndFinish(inputStream, file.length());
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failed close also marks the copy as failed, even when the upload itself
                    // finished.
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    public boolean deleteFile(File file, String path) {
        // Append file path to root path
        boolean pathIsNullOrEmpty = (path == null || path.isEmpty());
        // Paths are taken from the Dropbox root: an empty path deletes "/name", and path "a"
        // deletes "/a/name".
        path = pathIsNullOrEmpty ? "/" : "/" + path + "/";
        String filePath = path + file.getName();

        try {
            // Only DbxException is caught here, so calling this before connect throws
            // NullPointerException from the null client.
            client.files().deleteV2(filePath);
            return true;
        } catch (DbxException e) {
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // Reset client
        client = null;
        return true;
    }

    @Override
    public boolean isDirExist(final String path) throws Exception {
        // No way to get a folder found
        throw new IllegalOperationException();
    }

    /**
     * Load properties into locals fields.
     * 
     * @param conf
     *            The properties.
     * @return boolean True if it loaded it successfully false otherwise.
     */
    private boolean loadProperties(final Properties conf) {
        if (conf.containsKey(DROPBOX_ACCESS_TOKEN)) {
            accessToken = conf.getProperty(DROPBOX_ACCESS_TOKEN);
            return true;
        }

        logger.error("[PUBLISHER][DROPBOX] No access token found");
        return false;
    }

    @Override
    protected boolean mkdirs(String path) {
        try {
            // The second argument is the SDK's autorename flag; any DbxException gives false.
            client.files().createFolderV2(path, true);
            return true;
        } catch (DbxException e) {
            return false;
        }
    }

}
