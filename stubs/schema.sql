-- Stand-in schema: the monitoring platform's tables that only the DAO stand-ins under stubs/
-- read, in the monitoring database (engine profile ...2cbf).

CREATE TABLE IF NOT EXISTS host (
  host_id INT NOT NULL PRIMARY KEY,
  host_name VARCHAR(200),
  host_alias VARCHAR(200),
  host_register ENUM('0','1') NOT NULL DEFAULT '1',
  host_activate ENUM('0','1') NOT NULL DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS hostgroup (
  hg_id INT NOT NULL PRIMARY KEY,
  hg_name VARCHAR(200),
  hg_alias VARCHAR(200),
  hg_activate ENUM('0','1') NOT NULL DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS hostcategories (
  hc_id INT NOT NULL PRIMARY KEY,
  hc_name VARCHAR(200),
  hc_alias VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS service_categories (
  sc_id INT NOT NULL PRIMARY KEY,
  sc_name VARCHAR(200),
  sc_description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS acl_resources (
  acl_res_id INT NOT NULL PRIMARY KEY,
  acl_res_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS acl_res_group_relations (
  acl_res_id INT NOT NULL,
  acl_group_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS acl_resources_hc_relations (
  acl_res_id INT NOT NULL,
  hc_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS acl_resources_hg_relations (
  acl_res_id INT NOT NULL,
  hg_hg_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS acl_resources_sc_relations (
  acl_res_id INT NOT NULL,
  sc_id INT NOT NULL
);
