#!/usr/bin/env bash
# Makes the local PostgreSQL ready for the tests and the example: installs Debian's postgresql when
# it is absent, starts the cluster, sets the password of the user postgres to postgres and creates
# the MC database kd_mc and the account databases kd_acct1 and kd_acct2. It may run twice.
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
sql() { runuser -u postgres -- env PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 "$@"; }
sql -c "alter user postgres password 'postgres'"
for db in kd_mc kd_acct1 kd_acct2; do
    sql -tAc "select 1 from pg_database where datname = '$db'" | grep -q 1 || sql -c "create database $db"
done
sql -d kd_mc < stubs/mc_schema.sql
for db in kd_acct1 kd_acct2; do
    sql -d "$db" < src/main/resources/kd/bos/db/pktemptable/pktemptable_meta.sql
done
