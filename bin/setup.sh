#!/usr/bin/env bash
# Set-up for a checkout (safe to run again): PostgreSQL on 127.0.0.1:5432 with role and database
# "airspeed", the en_US.UTF-8 locale, the schema and seed rows (once), and the run directory with the
# key files ConfigProperty reads (run/keys/DESKey: 8 random bytes, AESKey256: 32; publickey: the DER
# public half of a fresh DSA key pair, whose private half is not kept).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p run/keys run/content
[ -s run/keys/DESKey ] || head -c 8 /dev/urandom > run/keys/DESKey
[ -s run/keys/AESKey256 ] || head -c 32 /dev/urandom > run/keys/AESKey256
command -v openssl >/dev/null || { apt-get update -q && apt-get install -y -q openssl; }
[ -s run/keys/publickey ] || openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:2048 2>/dev/null \
  | openssl genpkey -paramfile /dev/stdin 2>/dev/null | openssl pkey -pubout -outform DER -out run/keys/publickey
PG="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q"

if ! pg_isready -h 127.0.0.1 -p 5432 -q 2>/dev/null; then
  # no server answers: install and start Debian's PostgreSQL with trust authentication
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q && apt-get install -y -q postgresql
  ver=$(ls /etc/postgresql | sort -n | tail -1)
  sed -i -E 's/^(local|host)(\s+\S+\s+\S+(\s+\S+)?\s+)\S+$/\1\2trust/' /etc/postgresql/$ver/main/pg_hba.conf
  pg_ctlcluster --skip-systemctl-redirect "$ver" main start
  for i in $(seq 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
# each connection sets lc_messages to en_US.UTF-8 (PostgresDataSource): the server's machine needs that locale;
# made as a directory, running servers see it without a restart
if [ ! -d /usr/lib/locale/en_US.utf8 ]; then
  [ -f /usr/share/i18n/locales/en_US ] || { apt-get update -q && apt-get install -y -q locales; }
  localedef --no-archive -i en_US -f UTF-8 en_US.UTF-8
fi
$PG -tAc "select 1 from pg_roles where rolname='airspeed'" | grep -q 1 || $PG -c "create role airspeed login superuser"
$PG -tAc "select 1 from pg_database where datname='airspeed'" | grep -q 1 || $PG -c "create database airspeed owner airspeed"
if [ "$($PG -d airspeed -tAc "select to_regclass('pps_config') is not null")" != t ]; then
  psql -h 127.0.0.1 -U airspeed -d airspeed -v ON_ERROR_STOP=1 -q -1 -f src/main/resources/sql/schema.sql -f src/main/resources/sql/seed.sql
fi

echo "set-up done: database airspeed, keys in run/keys"
