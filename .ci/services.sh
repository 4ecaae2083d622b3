#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB, PostgreSQL and Redis on 127.0.0.1,
# then creates the test databases and the ibps/ibps user. Safe to run again.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

# --- install what is missing (real servers, not just clients or stray links) ---
missing=()
[ -x /usr/sbin/mariadbd ] || [ -x /usr/sbin/mysqld ] || missing+=(mariadb-server)
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing+=(postgresql)
[ -x /usr/bin/redis-server ] || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
  echo "services: installing ${missing[*]}"
  apt-get update -q
  apt-get install -y -q --no-install-recommends "${missing[@]}"
fi

wait_for() { # name, command...
  local name=$1; shift
  for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "services: $name did not answer within 60 s" >&2; exit 1
}

# --- MariaDB on 127.0.0.1:3306 (Debian's config binds loopback only) ---
if ! mysqladmin -h127.0.0.1 -P3306 -uroot ping >/dev/null 2>&1; then
  service mariadb start || true
fi
wait_for MariaDB mysqladmin -h127.0.0.1 -P3306 ping
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ibps_test;
CREATE DATABASE IF NOT EXISTS ibps_tenant;
CREATE USER IF NOT EXISTS 'ibps'@'127.0.0.1' IDENTIFIED BY 'ibps';
CREATE USER IF NOT EXISTS 'ibps'@'localhost' IDENTIFIED BY 'ibps';
ALTER USER 'ibps'@'127.0.0.1' IDENTIFIED BY 'ibps';
ALTER USER 'ibps'@'localhost' IDENTIFIED BY 'ibps';
GRANT ALL PRIVILEGES ON *.* TO 'ibps'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO 'ibps'@'localhost';
FLUSH PRIVILEGES;
SQL

# --- PostgreSQL on 127.0.0.1:5432 (listen_addresses defaults to localhost) ---
pgver=$(ls -d /usr/lib/postgresql/*/bin/postgres | sort -V | tail -1 | cut -d/ -f5)
[ -d "/etc/postgresql/$pgver/main" ] || pg_createcluster "$pgver" main
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  pg_ctlcluster "$pgver" main start
fi
wait_for PostgreSQL pg_isready -q -h 127.0.0.1 -p 5432
# pg_hba.conf of Debian already allows scram-sha-256 logins from 127.0.0.1/32
pgsql() { runuser -u postgres -- env PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -qAt "$@"; }
pgsql -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'ibps') THEN CREATE ROLE ibps; END IF; END \$\$;"
pgsql -c "ALTER ROLE ibps WITH LOGIN SUPERUSER PASSWORD 'ibps';"
[ "$(pgsql -c "SELECT 1 FROM pg_database WHERE datname = 'ibps_test'")" = 1 ] ||
  pgsql -c "CREATE DATABASE ibps_test OWNER ibps;"
pgsql -d ibps_test -c "CREATE SCHEMA IF NOT EXISTS ibps_tenant AUTHORIZATION ibps;"

# --- Redis on 127.0.0.1:6379 ---
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no --dir /tmp \
    --logfile /var/log/redis-ci.log
fi
wait_for Redis sh -c '[ "$(redis-cli -h 127.0.0.1 -p 6379 ping)" = PONG ]'

echo "services: MariaDB, PostgreSQL and Redis are up on 127.0.0.1"
