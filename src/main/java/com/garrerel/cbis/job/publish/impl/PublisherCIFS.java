package com.garrerel.cbis.job.publish.impl;

import com.garrerel.cbis.job.publish.IPublisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublisherCIFS extends AbstractPublisher {

	private final static Logger logger = LogManager.getLogger(PublisherCIFS.class);

	private CIFSContext cifsContext = null;

	public PublisherCIFS(Properties conf) {
		super(conf);
	}

	@Override
	protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
		return "smb://" + conf.getProperty("publish.cifs.host")
			+ "/"
			+ rootDirectory
			+ "/"
			+ subDirectory
			+ "/";
	}

	private String buildRootPathOnly() {
	return "smb://" + conf.getProperty("publish.cifs.host")
		+ "/"
		+ conf.getProperty(IPublisher.ROOT_DIRECTORY)
		+ "/";
	}

	@Override
	public boolean connect() {

		try {
			// The domain defaults to empty when unset; user and password are passed as read.
			final NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(
					conf.getProperty("publish.cifs.domain", ""),
					conf.getProperty("publish.cifs.user"),
					conf.getProperty("publish.cifs.password"));

			final Properties jcifsProps = new Properties();
			jcifsProps.setProperty("jcifs.smb.client.maxVersion", "SMB311");
			final PropertyConfiguration config = new PropertyConfiguration(jcifsProps);
			cifsContext = new BaseContext(config).withCredentials(auth);

			// Only the root directory must already exist; the folders below it are created by
			// mkdirs.
			if (!isDirExist(buildRootPathOnly())) {
				logger.error(genericStartMessage + publicationName + "] Error during connection");
				errorMessage = genericErrorRootDoesNotExist;
				return false;
			}

			// A mkdirs failure is recorded in errorMessage but does not make connect return false.
			mkdirs(conf.getProperty(IPublisher.COMPLETE_ROOT_PATH));
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] Error during connection", e);
			errorMessage = genericErrorConnect;
			return false;
		}

		return true;
	}

	@Override
	public boolean copyFileTo(File src, String subDirectory) {
		final String targetFilePath = buildCompleteRootPath(conf.getProperty(IPublisher.COMPLETE_ROOT_PATH), subDirectory) +
				"/" +
				src.getName();

		// The SmbFile and both streams are closed when the block exits, after copyStream returns.
		try (InputStream fis = new FileInputStream(src);
				SmbFile smbFile = new SmbFile(targetFilePath, cifsContext);
				OutputStream fos = smbFile.getOutputStream();) {

			return copyStream(fis, fos);
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] "+ genericErrorCopyStream + " of " + src.getName(), e);
			errorMessage = genericErrorCopyStream;
			return false;
		}
	}

	@Override
	public boolean deleteFile(File src, String subDirectory) {

		String fullPath = buildCompleteRootPath(conf.getProperty(IPublisher.COMPLETE_ROOT_PATH), subDirectory) +
				"/" +
				src.getName();

		SmbFile smbFile = null;
		try {
			// jcifs marks folder URLs with a trailing slash, and deleting a folder removes its
			// contents as well.
			if (src.isDirectory()) {
				fullPath = fullPath + "/";
			}

			smbFile = new SmbFile(fullPath, cifsContext);
			smbFile.delete();
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] Error during deletion (" + fullPath + " )", e);
			errorMessage = genericErrorDelete;
			return false;
		} finally {
			if (smbFile != null) {
				smbFile.close();
			}
		}

		return true;
	}

	@Override
	public boolean disconnect() {
		return true;
	}

	@Override
	public boolean isDirExist(String fullPathWithProtocol) throws SmbException, MalformedURLException {
		try (SmbFile smbFile = new SmbFile(fullPathWithProtocol, cifsContext);) {
			return smbFile.exists();
		}
	}

	@Override
	public boolean mkdirs(String path) {
		// Creates the given folder (the complete root path, or a folder copied below it) together
		// with any missing parents.
		final String completePath = buildCompleteRootPath(path, "");

		try (SmbFile smbFile = new SmbFile(completePath, cifsContext);) {
			if (!smbFile.exists()) {
				smbFile.mkdirs();
			}
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] Error during directory creation (" + path + ")", e);
			errorMessage = genericErrorMkdir;
			return false;
		}

		return true;
	}
}
