#!/usr/bin/env bash
# Creates the four databases of the profiles and their user (cbis/cbis) on the local MariaDB,
# and loads the schema: the engine's tables, the ETL tables, and the tables that the
# stand-in DAOs under stubs/ read. Run as a MariaDB administrator (root on the socket).
set -euo pipefail
cd "$(dirname "$0")/.."
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS monitoring;
CREATE DATABASE IF NOT EXISTS monitoring_storage;
CREATE DATABASE IF NOT EXISTS reporting;
CREATE DATABASE IF NOT EXISTS reporting_storage;
CREATE USER IF NOT EXISTS 'cbis'@'localhost' IDENTIFIED BY 'cbis';
CREATE USER IF NOT EXISTS 'cbis'@'127.0.0.1' IDENTIFIED BY 'cbis';
GRANT ALL ON monitoring.* TO 'cbis'@'localhost', 'cbis'@'127.0.0.1';
GRANT ALL ON monitoring_storage.* TO 'cbis'@'localhost', 'cbis'@'127.0.0.1';
GRANT ALL ON reporting.* TO 'cbis'@'localhost', 'cbis'@'127.0.0.1';
GRANT ALL ON reporting_storage.* TO 'cbis'@'localhost', 'cbis'@'127.0.0.1';
SQL
mariadb -u root monitoring < etc/schema.sql
mariadb -u root monitoring < stubs/schema.sql
mariadb -u root monitoring_storage < etc/schema-storage.sql
mariadb -u root reporting_storage < etc/schema-storage.sql
