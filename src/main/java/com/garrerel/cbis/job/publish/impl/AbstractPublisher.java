/*
 * Shared base for publishers: it reads the common settings from the Properties given at
 * construction and implements the recursive copy walk, while subclasses supply the transport
 * through copyFileTo, mkdirs, isDirExist, connect, disconnect and deleteFile. copyContentsTo
 * filters the top-level entries, copyTo sends each entry to copyFolderTo or copyFileTo, and
 * copyFolderTo creates the target folder before recursing with a longer subdirectory. The walk
 * stops at the first false result, leaving a short text in errorMessage.
 */
package com.garrerel.cbis.job.publish.impl;

import com.garrerel.cbis.job.publish.IPublisher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPublisher implements IPublisher {

	private final static Logger logger = LogManager.getLogger(AbstractPublisher.class);
	final static String genericErrorFilter = "Error during email filtering";
	final static String genericErrorConnect = "Error during connect";
	final static String genericErrorConnectAuth = "Error during connect; Invalid credential";
	final static String genericErrorConnectHost = "Error during connect; Invalid host";
	final static String genericErrorRootDoesNotExist = "Root directory does not exist";
	final static String genericErrorCopyTo = "Error during file copy";
	final static String genericErrorDisconnect = "Error during disconnect";
	final static String genericErrorCopyStream = "Error during file copy";
	final static String genericErrorMkdir = "Error during folder creation";
	final static String genericErrorDelete = "Error during file/folder deletion";
	final static String genericStartMessage = "[Publish][";

	/**
	 * Set only on failure and never reset in the shown code, so after a false result it holds the
	 * latest error text.
	 */
	String errorMessage = null;

	Properties conf = null;

	String publicationName = null;
	String publicationDescription = null;
	private boolean isDefaultRule = false;
	private boolean publishLog = true;


	AbstractPublisher(Properties conf) {
		this.conf = conf;

		// Both flags default to false when the key is absent, so the field initializer of
		// publishLog is always replaced; parseBoolean gives true only for "true" in any case.
		this.isDefaultRule = Boolean.parseBoolean(conf.getProperty(IPublisher.IS_DEFAULT_RULE, "false"));
		this.publicationName = conf.getProperty(IPublisher.PUBLICATION_NAME, "");
		this.publicationDescription = conf.getProperty(IPublisher.PUBLICATION_DESCRIPTION, "");
		this.publishLog = Boolean.parseBoolean(conf.getProperty(IPublisher.PUBLISH_LOG, "false"));
	}

	protected abstract String buildCompleteRootPath(String rootDirectory, String subDirectory);

	@Override
	public abstract boolean connect();

	@Override
	public boolean copyContentsTo(File src, String subDirectory) {
		// Only direct entries of src are filtered: names ending in .lck are always skipped, and
		// .log files are skipped unless publishLog is set. Entries inside subfolders reach
		// copyFolderTo without this filter.
		for (File file : src.listFiles()) {
			final String fileName = file + "";

			if (!fileName.endsWith(".lck") &&
				(publishLog || !fileName.endsWith(".log"))) {
				if (!copyTo(file, subDirectory)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Uses a real component internal method to copy a file from local to
	 * remote system.
	 */
	protected abstract boolean copyFileTo(File src, String subDir);

	/**
	 * Creates the target folder, then copies all files of "src" folder into it (recursive).
	 * Nothing is copied, and false is returned, if the folder cannot be created.
	 */
	private boolean copyFolderTo(File src, String subDir) {
		// Example: complete root path "/data/out", subDir "" and folder "img" give
		// "/data/out/img"; its children are then copied with subDir "/img/".
		final String targetFolderPath = conf.getProperty(IPublisher.COMPLETE_ROOT_PATH) +
				subDir + "/" +
				src.getName();

		if (mkdirs(targetFolderPath)) {
			for (final File file : src.listFiles()) {
				if (!copyTo(file, subDir + "/" + src.getName() + "/")) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	protected boolean copyStream(InputStream fis, OutputStream fos) {
		try {
			// Copies in 1024-byte chunks until read returns -1, and closes both streams here even
			// on failure.
			final byte[] buf = new byte[1024];
			int count = 0;

			while ((count = fis.read(buf)) != -1) {
				fos.write(buf, 0, count);
			}
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] "+ genericErrorCopyStream, e);
			errorMessage = genericErrorCopyStream;
			return false;
		} finally {
			// A close failure is logged and recorded in errorMessage, yet a completed copy still
			// returns true.
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception e) {
				logger.error(genericStartMessage + publicationName + "] "+ genericErrorCopyStream, e);
				errorMessage = genericErrorCopyStream;
			}
		}

		return true;
	}

	/**
	 * subDir is passed on unchanged to either branch and is resolved against the complete root
	 * path by the subclass.
	 */
	public boolean copyTo(File src, String subDir) {
		if (src.isDirectory()) {
			return copyFolderTo(src, subDir);
		} else {
			return copyFileTo(src, subDir);
		}
	}

	@Override
	public abstract boolean deleteFile(File src, String subDirectory);

	@Override
	public abstract boolean disconnect();

	@Override
	public String getErrorMessage() {
		return this.errorMessage;
	}

	@Override
	public boolean isDefaultRule() {
		return this.isDefaultRule;
	}

	public abstract boolean isDirExist(String protocol) throws Exception;

	protected abstract boolean mkdirs(String path);
}
