/*
 * Publishes by copying files inside the local file system with java.io. There is no session:
 * connect only checks that the root directory exists and creates the complete root path, and
 * disconnect does nothing. Target paths join the complete root path with the subdirectory and file
 * name.
 */
package com.garrerel.cbis.job.publish.impl;

import com.garrerel.cbis.job.publish.IPublisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.smb.SmbException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublisherCP extends AbstractPublisher {

	private static final Logger logger = LogManager.getLogger(PublisherCP.class);

	public PublisherCP(Properties conf) {
		super(conf);
	}

    @Override
	protected String buildCompleteRootPath(String rootDirectory, String subDirectory) {
		// Example: root "srv" and sub "out" give "/srv/out/".
		return "/"
    			+ rootDirectory
    			+ "/"
    			+ subDirectory
    			+ "/";
    }

    private String buildRootPathOnly() {
	    return conf.getProperty(IPublisher.ROOT_DIRECTORY) + "/";
    }

	@Override
	public boolean connect() {

		try {
			// The root is used as stored, so a relative value resolves against the process working
			// directory.
			if (!isDirExist(buildRootPathOnly())) {
				logger.error(genericStartMessage + publicationName + "] Error during connection");
				errorMessage = genericErrorRootDoesNotExist;
				return false;
			}

			// The result is ignored, so connect succeeds whenever the root exists.
			mkdirs(conf.getProperty(IPublisher.COMPLETE_ROOT_PATH));
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] "+ genericErrorMkdir + " (" + conf.getProperty(IPublisher.COMPLETE_ROOT_PATH) + ")", e);
			errorMessage = genericErrorConnect;
			return false;
		}

		return true;
	}

	@Override
	public boolean copyFileTo(File src, String subDirectory) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File output = null;

		try {
			fis = new FileInputStream(src);
			// Example: complete root "/data/out", sub "" and file "r.pdf" give "/data/out//r.pdf",
			// which java.io.File normalizes to one separator.
			output = new File(conf.getProperty(IPublisher.COMPLETE_ROOT_PATH) + "/" + subDirectory + "/" + src.getName());
			// Returns false for an existing file without failing; FileOutputStream then truncates
			// it.
			output.createNewFile();
			fos = new FileOutputStream(output);

			return copyStream(fis, fos);
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] "+ genericErrorCopyStream + " (from " + src.getAbsolutePath() + " to " + (output != null ? output.getAbsolutePath() : null), e);
			errorMessage = genericErrorCopyStream;
			return false;
		}
	}

	@Override
	public boolean deleteFile(File src, String subDirectory) {
		String fullPath = conf.getProperty(IPublisher.COMPLETE_ROOT_PATH) + "/" + subDirectory + "/" + src.getName();

		try {
			// java.io.File drops the appended slash again during normalization, so folders and
			// files resolve to the same path.
			if (src.isDirectory()) {
				fullPath = fullPath + "/";
			}

			final File directory = new File(fullPath);
			// File.delete removes a folder only when it is empty.
			if (!directory.delete()) {
				throw new IOException("Cannot delete " + fullPath);
			}
		} catch (final Exception e) {
			logger.error(genericStartMessage + publicationName + "] Error during deletion (" + fullPath + " )", e);
			errorMessage = genericErrorDelete;
			return false;
		}

		return true;
	}

	@Override
	public boolean disconnect() {
		return true;
	}

	@Override
	public boolean isDirExist(String fullPathWithProtocol) throws SmbException, MalformedURLException {
		// Returns true for an existing plain file as well as for a folder, and never throws the
		// declared jcifs exceptions.
		final File file = new File(fullPathWithProtocol);
		return file.exists();
	}

	@Override
	public boolean mkdirs(String path) {
		// An existing folder counts as created.
		final File folder = new File(path);
		// Missing parents are created too; a path naming an existing plain file returns false.
		return folder.mkdirs() || folder.isDirectory();
	}
}
