#!/usr/bin/env bash
# Stand-in for the back office (ARM) database: MariaDB from Debian's packages on loopback
# (127.0.0.1:3306). Installs it where missing, starts it when it does not answer, recreates the
# database arm (user arm, password arm) and loads stubs/arm/schema/*.sql, then stubs/arm/data/*.sql,
# in name order. Quiet; exits non-zero on failure.
set -euo pipefail
cd "$(dirname "$0")"
log=/tmp/arm-db.log

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq >>"$log" 2>&1
	apt-get install -y -qq mariadb-server mariadb-client >>"$log" 2>&1
fi

answers() { mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; }

# the back office's MySQL compares table names regardless of case (the code names some in upper case)
if answers && [ "$(mariadb --protocol=socket -uroot -N -e 'SELECT @@lower_case_table_names')" != 1 ]; then
	mariadb-admin --protocol=socket -uroot shutdown
fi

if ! answers; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >>"$log" 2>&1
	fi
	(setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 --lower-case-table-names=1 >>"$log" 2>&1 &)
	for _ in $(seq 120); do
		answers && break
		sleep 0.5
	done
	answers || { echo "arm-db: MariaDB did not start, see $log" >&2; exit 1; }
fi

mariadb --protocol=socket -uroot <<'SQL'
DROP DATABASE IF EXISTS arm;
CREATE DATABASE arm DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'arm'@'localhost' IDENTIFIED BY 'arm';
CREATE USER IF NOT EXISTS 'arm'@'127.0.0.1' IDENTIFIED BY 'arm';
GRANT ALL PRIVILEGES ON arm.* TO 'arm'@'localhost';
GRANT ALL PRIVILEGES ON arm.* TO 'arm'@'127.0.0.1';
FLUSH PRIVILEGES;
-- MySQL 5.6's default mode (not strict), for the connector 5.1 the program uses
SET GLOBAL sql_mode = 'NO_ENGINE_SUBSTITUTION';
SQL

# start.sql holds the core tables the other areas' files extend, so it loads first
for f in schema/start.sql $(ls schema/*.sql | grep -v '^schema/start.sql$') data/start.sql $(ls data/*.sql | grep -v '^data/start.sql$'); do
	[ -e "$f" ] || continue
	mariadb --protocol=socket -uroot --default-character-set=utf8mb4 arm <"$f" \
		|| { echo "arm-db: loading $f failed" >&2; exit 1; }
done
