-- Tables of the engine in the monitoring database (engine profile ...2cbf).
-- Dates named generation_date and report_period_* are epoch seconds; activity_* are DATETIME,
-- the rows active now being those whose window holds now().

CREATE TABLE IF NOT EXISTS mod_bi_options (
  opt_key VARCHAR(255) NOT NULL PRIMARY KEY,
  opt_value TEXT
);

CREATE TABLE IF NOT EXISTS mod_bi_report_v01 (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(255) NOT NULL DEFAULT '',
  source VARCHAR(255) NOT NULL,
  xml_file VARCHAR(255),
  trash TINYINT(1) NOT NULL DEFAULT 0,
  weight INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS mod_bi_generation (
  id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  id_report INT NOT NULL,
  task_hour INT NOT NULL DEFAULT -1,
  task_day_of_week INT NOT NULL DEFAULT -1,
  task_day INT NOT NULL DEFAULT -1,
  task_month INT NOT NULL DEFAULT -1,
  scheduling INT NOT NULL DEFAULT 1,
  trash ENUM('0','1') NOT NULL DEFAULT '0',
  mail_enable TINYINT(1) NOT NULL DEFAULT 0,
  mail_title VARCHAR(255),
  mail_body TEXT,
  mail_footer TEXT,
  mail_attach_file TINYINT(1) NOT NULL DEFAULT 0,
  enable_notification INT NOT NULL DEFAULT 0,
  report_period_start BIGINT,
  report_period_end BIGINT,
  is_cyclic TINYINT(1) NOT NULL DEFAULT 0,
  generation_date BIGINT,
  coefficient FLOAT NOT NULL DEFAULT 1,
  activity_start DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  activity_end DATETIME NOT NULL DEFAULT '9999-12-31 23:59:59',
  PRIMARY KEY (id, activity_start)
);

CREATE OR REPLACE VIEW mod_bi_generation_v01 AS
  SELECT * FROM mod_bi_generation WHERE now() BETWEEN activity_start AND activity_end;

CREATE TABLE IF NOT EXISTS mod_bi_parameters (
  generation_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  value TEXT
);

CREATE TABLE IF NOT EXISTS mod_bi_host_service_relations_V01 (
  generation_id INT NOT NULL,
  param_obj_id VARCHAR(255) NOT NULL,
  host_id INT,
  hg_id INT,
  sg_id INT,
  sc_id INT,
  ba_group_id INT,
  ba_id INT
);

CREATE TABLE IF NOT EXISTS mod_bi_generation_output (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(32) NOT NULL,
  activate TINYINT(1) NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS mod_bi_generation_output_relations_V01 (
  generation_id INT NOT NULL,
  generation_output_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_locale (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(32) NOT NULL,
  activity_start DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  activity_end DATETIME NOT NULL DEFAULT '9999-12-31 23:59:59'
);

CREATE TABLE IF NOT EXISTS mod_bi_generation_locale_relations (
  generation_id INT NOT NULL,
  locale_id INT NOT NULL,
  activity_start DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  activity_end DATETIME NOT NULL DEFAULT '9999-12-31 23:59:59'
);

CREATE OR REPLACE VIEW mod_bi_generation_locale_relations_v01 AS
  SELECT * FROM mod_bi_generation_locale_relations WHERE now() BETWEEN activity_start AND activity_end;

CREATE TABLE IF NOT EXISTS mod_bi_logo (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  logo_type VARCHAR(32),
  image MEDIUMBLOB
);

CREATE TABLE IF NOT EXISTS mod_bi_logo_relations (
  logo_id INT NOT NULL,
  generation_id INT NOT NULL,
  param_obj_id VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_archives (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  generation_id INT NOT NULL,
  gen_date INT NOT NULL,
  period_start DATE,
  period_end DATE
);

CREATE TABLE IF NOT EXISTS mod_bi_publication_v01 (
  id INT NOT NULL PRIMARY KEY,
  publication_type_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(255) NOT NULL DEFAULT '',
  root_directory VARCHAR(255) NOT NULL DEFAULT '',
  sub_directory VARCHAR(255) NOT NULL DEFAULT '',
  is_default TINYINT(1) NOT NULL DEFAULT 0,
  is_global TINYINT(1) NOT NULL DEFAULT 0,
  publish_job_log TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mod_bi_publication_relations_v01 (
  publication_id INT NOT NULL,
  generation_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_publication_options (
  publication_id INT NOT NULL,
  opt_key VARCHAR(255) NOT NULL,
  opt_value TEXT
);

CREATE TABLE IF NOT EXISTS mod_bi_generation_jobs_groups_relations (
  generation_id INT NOT NULL,
  jobs_groups_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_generation_acl_rules_relations (
  generation_id INT NOT NULL,
  acl_rules_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_jobs_groups_acl_rules_relations (
  jobs_groups_id INT NOT NULL,
  acl_rules_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_acl_rules_group_relation (
  acl_rules_id INT NOT NULL,
  acl_group_id INT NOT NULL
);

-- Contacts and access groups of the monitoring platform, read for mail notification.
CREATE TABLE IF NOT EXISTS contact (
  contact_id INT NOT NULL PRIMARY KEY,
  contact_name VARCHAR(200),
  contact_alias VARCHAR(200),
  contact_email VARCHAR(200),
  contact_admin ENUM('0','1') NOT NULL DEFAULT '0',
  contact_activate ENUM('0','1') NOT NULL DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS contact_password (
  contact_id INT NOT NULL,
  password VARCHAR(255) NOT NULL,
  creation_date BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS contactgroup (
  cg_id INT NOT NULL PRIMARY KEY,
  cg_name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS contactgroup_contact_relation (
  contact_contact_id INT NOT NULL,
  contactgroup_cg_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS acl_groups (
  acl_group_id INT NOT NULL PRIMARY KEY,
  acl_group_name VARCHAR(255),
  acl_group_alias VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS acl_group_contacts_relations (
  contact_contact_id INT NOT NULL,
  acl_group_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS acl_group_contactgroups_relations (
  cg_cg_id INT NOT NULL,
  acl_group_id INT NOT NULL
);
