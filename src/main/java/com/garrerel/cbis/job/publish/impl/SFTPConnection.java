/*
 * Wraps one JSch session and its SFTP channel: connect opens both, and copyFile, delFile, mkdirs
 * and isDirExist then work through the channel's current directory. Several methods change that
 * directory with cd, so each sets it before acting on names relative to it. Every method except
 * connect, disconnect and isConnected needs a successful connect first, because only connect
 * assigns the channel.
 */
package com.garrerel.cbis.job.publish.impl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SFTPConnection {

  private static final Logger logger = LogManager.getLogger(PublisherSFTP.class);

  private static final String PREFERRED_AUTHENTICATIONS = "PreferredAuthentications";

  /**
   * Static, so it holds the configuration of the most recently built instance; disconnect reads it
   * only for a log line.
   */
  private static Properties   properties                = null;

  private JSch                jsch                      = null;

  private Session             session                   = null;

  private ChannelSftp         channel                   = null;

  public SFTPConnection(Properties conf) {
    this.jsch = new JSch();
    this.properties = conf;
  }

  public boolean connect(String user, String host, int port, URI sshKeyPath, UserInfo userInfo) {

    logger.debug("SFTPConnection.connect(): user=" + user + ", host=" + host + ", port=" + port);

    Properties config = new Properties();

    // A live session is reused as is, before any configuration work.
    if ((session != null) && session.isConnected()) {

      logger.debug("  -> Already connected. Using the same connection");
      return true;
    }

    try {

      // A key URI makes publickey the only preferred method and loads the key; otherwise only
      // password is offered.
      if (sshKeyPath != null) {
        config.put(PREFERRED_AUTHENTICATIONS, "publickey");
        jsch.addIdentity(new File(sshKeyPath).getAbsolutePath());
      } else {
        config.put(PREFERRED_AUTHENTICATIONS, "password");
      }

      // The host key must be in the known hosts file of the user running the engine.
      jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
      session = jsch.getSession(user, host, port);

      // 10 seconds timeout
      session.setTimeout(10000);

      session.setUserInfo(userInfo);

      // With strict checking and the known_hosts file set above, session.connect throws a
      // JSchException for an unlisted host, which the catch turns into false.
      config.setProperty("StrictHostKeyChecking", "yes");
      session.setConfig(config);

      logger.debug("   Try to connect...");
      session.connect();
      logger.debug("   Session connected? " + session.isConnected());

      logger.debug("   Opening channel...");
      channel = (ChannelSftp) session.openChannel("sftp");

      logger.debug("   Connecting channel...");
      channel.connect();
      logger.debug("   Channel connected? " + channel.isConnected());

    } catch (JSchException e) {
      logger.error("Error while opening SFTP session", e);
      // Any JSch failure, including a channel that fails to open, tears the session down, so
      // isConnected then reports false.
      if (session != null) {
        session.disconnect();
      }
      return false;
    }

    logger.info("   -> Connection OK");
    return true;
  }

  public boolean copyFile(File file, String path) {

    try {

      // mkdirs may move the working directory, so the cd puts the channel in the target before put
      // and chmod use the bare file name.
      mkdirs(path);
      channel.cd(path);
    } catch (SftpException e1) {
      logger.error("Error while creating / accessing the remote path location", e1);
      return false;
    }

    try (FileInputStream fis = new FileInputStream(file)) {

      logger.info("Copy file to channel...");
      channel.put(fis, file.getName());
      logger.info("Copy finished");

      int permissions = 0, digit;
      // Digits are folded three bits at a time: 6, then 6*8+6=54, then 54*8+4=436, which is mode
      // 0664 (rw-rw-r--).
      byte[] octalDigits = "664".getBytes();

      // Parse the octal permission string
      for (byte element : octalDigits) {
        digit = element;
        if (digit < '0' || digit > '7') {
          permissions = -1;
          break;
        }
        permissions <<= 3;
        permissions |= (digit - '0');
      }

      logger.info("Set file permission...");
      channel.chmod(permissions, file.getName());
      logger.info("... Done");

      fis.close();
      return true;
    } catch (Exception e) {
      logger.error("Error during file copy (" + file.getName() + ")", e);
    }

    return false;
  }

  public boolean delFile(File file, String path) throws SftpException {

    // Both branches change into path and remove by name; SftpException propagates to the caller.
    if (file.isDirectory()) {
      channel.cd(path);
      channel.rmdir(file.getName());
    } else {
      channel.cd(path);
      channel.rm(file.getName());
    }

    return true;
  }

  public void disconnect() {
    if ((channel != null) && channel.isConnected()) {
      channel.exit();

      logger.debug("Closing SFTP connextion for report "
          + this.properties.getProperty("root_directory") + "/"
          + this.properties.getProperty("sub_directory"));
    }
    // The session is disconnected whenever it exists, even if the channel was never connected.
    if (session != null) {
      session.disconnect();
    }
  }

  public boolean isConnected() {
    return (session != null) && session.isConnected();
  }

  /**
   * Any SftpException from cd counts as absent, and a true result leaves the channel inside that
   * directory.
   */
  public boolean isDirExist(String fullPathWithProtocol) {

    try {
      channel.cd(fullPathWithProtocol);
      return true;
    } catch (SftpException e) {
      // Do nothing
    }

    return false;
  }

  public boolean mkdirs(String fullPath) throws SftpException {

    if (isDirExist(fullPath)) {
      return true;
    }

    // A path such as /a/b splits into "", "a", "b"; the empty part is skipped and work starts from
    // the root.
    String[] paths = fullPath.split("/");
    String buildPath = "/";
    channel.cd(buildPath);

    for (String path : paths) {

      if (path.length() > 0) {
        try {
          // stat resolves against the current directory, which the cd at the end of each pass
          // keeps at the last component; a failed stat means the component is created.
          channel.stat(path);
        } catch (Exception e) {

          channel.mkdir(path);

          int permissions = 0, digit;
          // Same fold as in copyFile: 7, 63, then 509, mode 0775 (rwxrwxr-x).
          byte[] octalDigits = "775".getBytes();

          // Parse the octal permission string
          for (byte element : octalDigits) {
            digit = element;
            if (digit < '0' || digit > '7') {
              permissions = -1;
              break;
            }
            permissions <<= 3;
            permissions |= (digit - '0');
          }

          channel.chmod(permissions, path);
        }

        buildPath += "/" + path;
        channel.cd(buildPath);
      }
    }

    return true;
  }

}
