/*
 * Publishes report files to a remote server over SFTP, taking credentials, host, port and the
 * remote root path from the publication Properties. The constructor routes JSch logging to log4j
 * and creates the one SFTPConnection that every operation shares. connect chooses password or key
 * authentication and opens the session only when none is up. copyFileTo calls connect itself,
 * while deleteFile, mkdirs and isDirExist expect an open connection. Failures come back as false
 * plus errorMessage.
 */
package com.garrerel.cbis.job.publish.impl;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublisherSFTP extends AbstractPublisher {

  /**
   * Hands the configured secret to JSch without any interactive prompt; connect sets exactly one
   * of password and passphrase and leaves the other null.
   */
  private static class CBISUserInfo implements UserInfo {

    private String             password   = null;

    private String             passphrase = null;

    private CBISUserInfo(String password, String passphrase) {
      this.password = password;
      this.passphrase = passphrase;
    }

    @Override
    public String getPassphrase() {
      return passphrase;
    }

    @Override
    public String getPassword() {
      return password;
    }

    /**
     * Answers true only when a passphrase was configured, so without one JSch gets no passphrase
     * from this object.
     */
    @Override
    public boolean promptPassphrase(String message) {
      return (passphrase != null);
    }

    /**
     * True only when a password was configured, which connect does only in its password branch.
     */
    @Override
    public boolean promptPassword(String message) {
      return (password != null);
    }

    @Override
    public boolean promptYesNo(String message) {
      // An unknown or changed host key is refused.
      return false;
    }

    @Override
    public void showMessage(String message) {

    }

  }

  /** Forwards JSch log messages to the log4j logger. */
  private class LoggerBIAdapter implements com.jcraft.jsch.Logger {

    /**
     * Always true, so every JSch message reaches log and filtering is left to the log4j level.
     */
    @Override
    public boolean isEnabled(int level) {
      return true;
    }

    /**
     * FATAL has no separate call and goes to error; any other level value is dropped.
     */
    @Override
    public void log(int criticity, String log) {
      if (criticity == com.jcraft.jsch.Logger.DEBUG) {
        logger.debug(log);
      } else if (criticity == com.jcraft.jsch.Logger.INFO) {
        logger.info(log);
      } else if (criticity == com.jcraft.jsch.Logger.WARN) {
        logger.warn(log);
      } else if (criticity == com.jcraft.jsch.Logger.ERROR) {
        logger.error(log);
      } else if (criticity == com.jcraft.jsch.Logger.FATAL) {
        logger.error(log);
      }
    }

  }

  /** logger */
  private static final Logger logger              = LogManager.getLogger(PublisherSFTP.class);

  public static String        SFTP_AUTH           = "publish.sftp.auth";

  /**
   * Read first by connect; an absent or empty value falls back to SFTP_AUTH.
   */
  public static String        SFTP_AUTH_2         = "publish.sftp.auth[publish.sftp.auth]";

  public static String        SFTP_SSHKEYPATH     = "publish.sftp.sshkeypath";

  public static String        SFTP_PASSWORD       = "publish.sftp.password";

  public static String        SFTP_PASSPHRASE     = "publish.sftp.passphrase";

  public static String        SFTP_USER           = "publish.sftp.user";

  public static String        SFTP_HOST           = "publish.sftp.host";

  public static String        SFTP_PORT           = "publish.sftp.port";

  public static String        LOGGER_HEADER       = "[Publication]" + "[" + "SFTP" + "]";

  // Members

  private SFTPConnection      sftpConnection      = null;

  /**
   * Constructor. Build a PublisherSFTP from the given configuration.
   * 
   * @param conf the publication configuration.
   */
  public PublisherSFTP(Properties conf) {
    super(conf);

    // JSch.setLogger is static, so this replaces the JSch logger for the whole process, not just
    // this publisher.
    JSch.setLogger(new LoggerBIAdapter());

    sftpConnection = new SFTPConnection(conf);

  }

  @Override
  public boolean connect() {

    logger.info(LOGGER_HEADER + " Try to connect...");

    // Cleared first so a message from an earlier failure does not outlive a later success.
    errorMessage = null;
    if (!sftpConnection.isConnected()) {

      URI keyFileURI = null;
      UserInfo userInfo = null;
      String authType = conf.getProperty(SFTP_AUTH_2);

      if (authType == null || authType.length() == 0) {
        authType = conf.getProperty(SFTP_AUTH);
      }

      // Only the exact value "1" selects key authentication; any other value, including none,
      // takes the password branch.
      if (SFTPAuthType.PUBLICKEY.getValue().equals(authType)) {

        logger.debug("[Publication][SFTP] ");

        String key = conf.getProperty(SFTP_SSHKEYPATH);

        try {
          URL keyFileURL = new URL("file://" + key);
          keyFileURI = keyFileURL.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
          logger.error(LOGGER_HEADER + "   ... Error while reading the sshkey file", e);
          return false;
        }

        // A non-null keyFileURI is what makes SFTPConnection choose publickey authentication.
        userInfo = new CBISUserInfo(null, conf.getProperty(SFTP_PASSPHRASE));
      } else {

        userInfo = new CBISUserInfo(conf.getProperty(SFTP_PASSWORD), null);
      }

      String user = conf.getProperty(SFTP_USER);
      String host = conf.getProperty(SFTP_HOST);
      // Integer.parseInt throws NumberFormatException when the port property is missing or not
      // numeric, and nothing here catches it.
      int port = Integer.parseInt(conf.getProperty(SFTP_PORT));

      if (!sftpConnection.connect(user, host, port, keyFileURI, userInfo)) {

        errorMessage = genericErrorConnect;

        logger.error(LOGGER_HEADER + "  ... Failed to connect");

        return false;
      }
    }

    logger.info(LOGGER_HEADER + "   ... Connexion successful");

    return true;
  }

  @Override
  public boolean copyFileTo(File file, String subPath) {

    logger.info(LOGGER_HEADER + " PublisherSFTP.copyFileTo()");

    if (!connect()) {
      logger.info(LOGGER_HEADER + "   -> Not connected. Returning false");
      return false;
    }

    // With complete_root_path "/data/rep" and subPath "weekly" this gives "/data/rep/weekly",
    // which SFTPConnection creates if needed before uploading.
    String fullPath = conf.getProperty("complete_root_path") + "/" + subPath;

    logger.info(LOGGER_HEADER + "   File to copy " + file.getName() + " | Full path: " + fullPath);
    logger.info(LOGGER_HEADER + "   Copying file...");
    if (!sftpConnection.copyFile(file, fullPath)) {

      logger.error(LOGGER_HEADER + "[Publish][" + publicationName + "] Error during file copy ("
          + file.getName() + ")");
      errorMessage = genericErrorCopyTo;

      return false;
    }

    logger.info(LOGGER_HEADER + "   Copy done");

    return true;
  }

  @Override
  public boolean deleteFile(File file, String subPath) {

    // Unlike copyFileTo this does not call connect, so a connection must already be open; an
    // SftpException becomes false plus errorMessage.
    String fullPath = conf.getProperty("complete_root_path") + "/" + subPath + "/";
    try {

      return sftpConnection.delFile(file, fullPath);

    } catch (SftpException e) {

      logger.error(LOGGER_HEADER + "[Publish][" + publicationName + "] Error during deletion ("
          + fullPath + file.getName() + ")");
      errorMessage = genericErrorDelete;
    }

    return false;
  }

  @Override
  public boolean disconnect() {

    sftpConnection.disconnect();

    return true;
  }

  @Override
  public boolean isDirExist(String fullPathWithProtocol) {
    // SFTPConnection tests by changing directory, so a true result also leaves the channel in that
    // directory.
    return sftpConnection.isDirExist(fullPathWithProtocol);
  }

  @Override
  public boolean mkdirs(String fullPath) {

    try {
      return sftpConnection.mkdirs(fullPath);
    } catch (SftpException e) {

      logger.error(LOGGER_HEADER + "[Publish][" + publicationName
          + "] Error during folder creation (" + fullPath + ")", e);
      errorMessage = genericErrorMkdir;
    }

    return false;
  }

  @Override
  protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
    // For example "reports" and "weekly" give "reports/weekly/", ending with a slash.
    return rootDirectory + "/" + subDirectory + "/";
  }

}
