#!/usr/bin/env bash
# Installs and starts MariaDB, creates the SCIM database and the user of config/rules.properties,
# and loads the schema. Runs as root; safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" config/rules.properties; }
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
user=$(prop primary_user)
password=$(prop primary_password)
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS SCIM;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON SCIM.* TO '$user'@'localhost';
SQL
mariadb SCIM < db/scim.sql
