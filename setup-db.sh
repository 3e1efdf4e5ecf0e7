#!/usr/bin/env bash
# Readies the local PostgreSQL for DSNS. As root; rerunnable.
set -e
cd "$(dirname "$0")"
dpkg -s postgresql >/dev/null 2>&1 || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql; }
pg_lsclusters -h | while read -r ver name _ status _; do
  [ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
done
pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"); }
pg -c "select 1 from pg_roles where rolname = 'service_user'" | grep -q 1 || pg -c "create role service_user login password 'dsns'"
pg -c "select 1 from pg_database where datname = 'dsns'" | grep -q 1 || pg -c "create database dsns owner service_user"
PGPASSWORD=dsns psql -v ON_ERROR_STOP=1 -q -h localhost -U service_user -d dsns -f src/main/resources/schema.sql
