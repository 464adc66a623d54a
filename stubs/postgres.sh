#!/bin/bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it, and creates the role
# and database `backend` (password `backend`) that the example host and the tests use.
set -e
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if ! pg_lsclusters -h | grep -q .; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
pg_lsclusters -h | while read -r version cluster port status rest; do
	[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
done
as_postgres() { su postgres -s /bin/sh -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname='backend'")" = 1 ] ||
	as_postgres "CREATE ROLE backend LOGIN PASSWORD 'backend'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname='backend'")" = 1 ] ||
	as_postgres "CREATE DATABASE backend OWNER backend"
