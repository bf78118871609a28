/*
 * SQL text for reading report generation tasks with their reports, parameters, outputs, locales,
 * publications, logos and options, and for archiving a generation. Most strings end in "=" or "=
 * ", so the caller must append the id value to complete the statement. QUERY_PUBLICATION_TASK and
 * QUERY_ARCHIVE_TASK instead use "?" placeholders that must be bound. The four task queries select
 * the same 21 columns of mod_bi_generation in the same order, so their rows can be read the same
 * way.
 */
package com.garrerel.cbis;

public interface IQuery {

	/**
	 * Selects tasks with scheduling 1 that are not in trash ('0') and whose activity window
	 * contains the current database time.
	 */
	public static final String QUERY_ACTIVE_TASK = "SELECT "
			+ "`id` , `name` , `id_report` , `task_hour` , `task_day_of_week` , `task_day` , `scheduling` , `task_month` , `trash` , `mail_enable` , `mail_title` , `mail_body` , `mail_footer` , `report_period_start` , `report_period_end` , `is_cyclic` , `mail_attach_file` , `generation_date` , `activity_start` , `activity_end` , `coefficient` "
			+ "FROM `mod_bi_generation` WHERE  scheduling = 1 AND trash = '0' AND now( ) BETWEEN activity_start AND activity_end";

	/**
	 * Same filter as QUERY_ACTIVE_TASK, narrowed to rows with is_cyclic = 1.
	 */
	public static final String QUERY_CYCLIC_TASK = "SELECT "
			+ "`id` , `name` , `id_report` , `task_hour` , `task_day_of_week` , `task_day` , `scheduling` , `task_month` , `trash` , `mail_enable` , `mail_title` , `mail_body` , `mail_footer` , `report_period_start` , `report_period_end` , `is_cyclic` , `mail_attach_file` , `generation_date` , `activity_start` , `activity_end` , `coefficient` "
			+ "FROM `mod_bi_generation` WHERE  scheduling = 1 AND  is_cyclic = 1 AND trash = '0' AND now( ) BETWEEN activity_start AND activity_end";

	/**
	 * Same as QUERY_CYCLIC_TASK except that it matches scheduling = 4 instead of 1.
	 */
	public static final String QUERY_FAILED_CYCLIC_TASK = "SELECT "
			+ "`id` , `name` , `id_report` , `task_hour` , `task_day_of_week` , `task_day` , `scheduling` , `task_month` , `trash` , `mail_enable` , `mail_title` , `mail_body` , `mail_footer` , `report_period_start` , `report_period_end` , `is_cyclic` , `mail_attach_file` , `generation_date` , `activity_start` , `activity_end` , `coefficient` "
			+ "FROM `mod_bi_generation` WHERE  scheduling = 4 AND  is_cyclic = 1 AND trash = '0' AND now( ) BETWEEN activity_start AND activity_end";

	/**
	 * Has no scheduling or is_cyclic filter; the task id is appended after "id=", for example
	 * "...AND id=12".
	 */
	public static final String QUERY_SINGLE_TASK = "SELECT "
			+ "`id` , `name` , `id_report` , `task_hour` , `task_day_of_week` , `task_day` , `scheduling` , `task_month` , `trash` , `mail_enable` , `mail_title` , `mail_body` , `mail_footer` , `report_period_start` , `report_period_end` , `is_cyclic` , `mail_attach_file` , `generation_date` , `activity_start` , `activity_end` , `coefficient` "
			+ "FROM `mod_bi_generation` WHERE  trash = '0' AND now( ) BETWEEN activity_start AND activity_end AND id=";

	public static final String QUERY_REPORT = "SELECT id,name ,description,source,xml_file,trash, weight FROM `mod_bi_report_v01` WHERE `id` = ";

	public static final String QUERY_SELECT_TASK_PARAMETERS = "SELECT `name`, `value` FROM `mod_bi_parameters`  WHERE `generation_id` = ";

	public static final String QUERY_SELECT_TASK_NAGIOS_OBJECTS_RELATIONS = "SELECT * FROM `mod_bi_host_service_relations_V01`  WHERE `generation_id` = ";

	/**
	 * Only outputs with activate = 1 are returned, under the column label "output".
	 */
	public static final String QUERY_OUTPUT_TASK = "SELECT mbgo.`name`as output FROM `mod_bi_generation_output` mbgo, `mod_bi_generation_output_relations_V01` mbgor WHERE mbgo.`activate` =1 AND mbgor.`generation_output_id` = mbgo.`id` AND mbgor.`generation_id` =";

	public static final String QUERY_LOCALE_TASK = "SELECT mbl.`name`as locale FROM `mod_bi_locale` mbl, `mod_bi_generation_locale_relations_v01` mbglr WHERE mbglr.`locale_id` = mbl.`id` AND mbglr.`generation_id` =";

	public static final String QUERY_PUBLICATION_PROPERTIES = "SELECT `opt_key`, `opt_value` FROM `mod_bi_publication_options` WHERE publication_id = ";

	/**
	 * The single placeholder takes the generation id. Default and global publications match for
	 * any generation. The GROUP BY returns one row per publication even when the left join yields
	 * several relation rows. Sorting is_default ascending puts the default publications last.
	 */
	public static final String QUERY_PUBLICATION_TASK = "SELECT "
			+ "mbp.`id` AS publication_id, mbp.`publication_type_id` AS publication_type, mbp.`name` AS publication_name, mbp.`description` AS publication_description, mbp.`root_directory` , mbp.`sub_directory`, mbp.`is_default`, mbp.`publish_job_log` "
			+ "FROM `mod_bi_publication_v01` mbp "
			+ "LEFT JOIN `mod_bi_publication_relations_v01` mbpr ON mbp.`id` = mbpr.`publication_id` "
			+ "WHERE mbp.`is_default` =1 OR mbp.`is_global` = 1 OR ( mbpr.`generation_id` = ? ) "
			+ "GROUP BY mbp.`id`, mbp.`publication_type_id`, mbp.`name`, mbp.`description`, mbp.`root_directory`, mbp.`sub_directory`, mbp.`is_default`, mbp.`publish_job_log` "
			+ "order by is_default ASC";

	public static final String QUERY_MAIL_ENABLE = "SELECT `enable_notification` FROM `mod_bi_generation_v01` WHERE `id` = ";

	/**
	 * Placeholders bind, in order: generation id, generation date, period start and period end.
	 */
	public static final String QUERY_ARCHIVE_TASK = "INSERT INTO `mod_bi_archives` (`generation_id` ,`gen_date`, `period_start`, `period_end`) "
			+ "VALUES (?, ?, ?, ?)";

	/**
	 * Matches every option key that starts with "mail"; QUERY_OPTION_CBIS_PARAMETERS does the same
	 * for "cbis".
	 */
	public static final String QUERY_OPTION_MAIL_NOTIFICATION = "SELECT `opt_key`, `opt_value` FROM `mod_bi_options` WHERE `opt_key` LIKE 'mail%'";

	public static final String QUERY_OPTION_CBIS_PARAMETERS = "SELECT `opt_key`, `opt_value` FROM `mod_bi_options` WHERE `opt_key` LIKE 'cbis%'";

	public static final String QUERY_OPTION_ALL = "SELECT `opt_key`, `opt_value` FROM `mod_bi_options`";

	public static final String QUERY_OPTION_COMMUNICATOR_PORT = "SELECT opt_value  FROM `mod_bi_options` WHERE `opt_key` = 'cbis.port' ";

	/**
	 * The WHERE clause tests the joined relation table, so only logos that have a relation row for
	 * the appended generation id are returned.
	 */
	public static final String QUERY_TASK_LOGOS = "SELECT mbl.`name` , mbl.`logo_type` , mblr.`param_obj_id` , mbl.`image` FROM  `mod_bi_logo` mbl LEFT JOIN  `mod_bi_logo_relations` mblr ON mblr.`logo_id` = mbl.`id` WHERE mblr.`generation_id` = ";
}
