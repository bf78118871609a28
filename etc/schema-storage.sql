-- Tables that the ACL synchronisation fills in the reporting storage database (report profile
-- ...2cbd), and in the monitoring storage database (engine profile ...2cbg) when the option
-- etl.host.dedicated is true.

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup (
  acl_group_id INT NOT NULL PRIMARY KEY,
  acl_group_name VARCHAR(255),
  acl_group_alias VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS mod_bi_users (
  user_id INT NOT NULL PRIMARY KEY,
  user_name VARCHAR(200),
  user_alias VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup_user_relations (
  user_id INT NOT NULL,
  acl_group_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup_host_relations (
  acl_group_id INT NOT NULL,
  host_id INT NOT NULL,
  host_name VARCHAR(255),
  host_alias VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup_hg_relations (
  acl_group_id INT NOT NULL,
  hg_id INT NOT NULL,
  hg_name VARCHAR(255),
  hg_alias VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup_hc_relations (
  acl_group_id INT NOT NULL,
  hc_id INT NOT NULL,
  hc_name VARCHAR(255),
  hc_alias VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS mod_bi_aclgroup_sc_relations (
  acl_group_id INT NOT NULL,
  sc_id INT NOT NULL,
  sc_name VARCHAR(255),
  sc_alias VARCHAR(255)
);

-- ACL rows: one per host and service granted to a group, service_id NULL for the host itself.
CREATE TABLE IF NOT EXISTS centreon_acl (
  host_id INT NOT NULL,
  service_id INT,
  group_id INT NOT NULL
);
