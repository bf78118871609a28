/*
 * Contract for a destination that receives a rendered report folder: a caller connects, copies a
 * local folder's contents under a subdirectory, then disconnects, and reads getErrorMessage after
 * a false result. The string constants are the Properties keys under which publisher settings are
 * handed to implementations.
 */
package com.garrerel.cbis.job.publish;

import java.io.File;

public interface IPublisher {

	public static final String JOB_ID = "job_id";
	public static final String TASK_ID = "task_id";
	public static final String JOB_NAME = "job_name";
	public static final String TASK_NAME = "task_name";
	public static final String ARCHIVE_ID = "archive_id";
	public static final String REPORT_NAME = "report_name";
	public static final String PUBLISH_LOG = "publish_log";
	public static final String SUB_DIRECTORY = "sub_directory";
	public static final String ROOT_DIRECTORY = "root_directory";
	public static final String PUBLICATION_ID = "publication_id";
	public static final String PUBLICATION_TYPE = "publication_type";
	public static final String IS_DEFAULT_RULE = "is_default_rule";
	public static final String PUBLICATION_NAME = "publication_name";
	public static final String COMPLETE_ROOT_PATH = "complete_root_path";
	public static final String PUBLICATION_DESCRIPTION = "publication_description";

	public boolean connect();

	public boolean disconnect();

	/**
	 * JobReportPublish treats a failure on a default-rule publisher as FAILED and any other
	 * failure as a WARNING.
	 */
	public boolean isDefaultRule();

	public String getErrorMessage();

	public boolean copyContentsTo(File dest, String subDirectory);

	public boolean deleteFile(File dest, String subDirectory);
}
