package com.garrerel.cbis.config;

/**
 * This interfaces contains the list of properties in configuration file.
 *
 */
public interface PropertiesList {
	/**
	 * Property CBIS_HOME_PATH
	 */
	public static final String CBIS_HOME_PATH = "cbis_home_path";

	/**
	 * Property CBIS_ETC_PATH
	 */
	public static final String CBIS_ETC_PATH = "cbis_etc_path";

	/**
	 * Property CBIS_LOG_PATH
	 */
	public static final String CBIS_LOG_PATH = "cbis_log_path";

	/**
	 * Property CBIS_TMP_PATH
	 */
	public static final String CBIS_TMP_PATH = "cbis_tmp_path";

	/**
	 * Property CBIS_BIRT_ENGINE_PATH
	 */
	public static final String CBIS_BIRT_ENGINE_PATH = "cbis_birt_engine_path";

	/**
	 * Property CBIS_REPORT_PATH
	 */
	public static final String CBIS_REPORT_PATH = "cbis_report_path";

	/**
	 * Property CBIS_RESOURCE_PATH
	 */
	public static final String CBIS_RESOURCE_PATH = "cbis_resource_path";
	
	/**
	 * Property CBIS_LOG_VERBOSE
	 */
	public static final String CBIS_LOG_VERBOSE = "cbis_log_verbose";
	
	/**
	 * Property CBIS_LOG_CONNECTION
	 */
	public static final String CBIS_LOG_CONNECTION = "cbis_log_connection";
	
	/**
	 * Property CBIS_LOG_EXCEPTION
	 */
	public static final String CBIS_LOG_EXCEPTION = "cbis_log_exception";

	/**
	 * Property CBIS_LOG_SCHEDULE
	 */
	public static final String CBIS_LOG_SCHEDULE = "cbis_log_schedule";

	/**
	 * Property DISPLAY_SQL_REQUEST
	 */
	public static final String DISPLAY_SQL_REQUEST = "display_sql_requests";

}
