#!/bin/bash
# Runs Debian's mumble-server (murmurd) in the foreground for the voice client, on 127.0.0.1, with no
# server password, and with the right to make temporary channels granted to every user, so the
# client's lobby_<id> and team_<id>_<n> channels can be made. Usage: run-mumble-server.sh DIR PORT
set -euo pipefail
dir=$1
port=${2:-64738}
mkdir -p "$dir"
cat > "$dir/murmur.ini" <<INI
database=$dir/murmur.sqlite
host=127.0.0.1
port=$port
serverpassword=
users=50
# every client here connects from 127.0.0.1; murmurd's default autoban would lock them all out after 10 connects in 2 minutes
autobanAttempts=0
uname=$(id -un)
INI
if [ ! -f "$dir/murmur.sqlite" ]; then
  # the first start makes the database with the default access rules, on another loopback address
  # so that nothing takes it for the server that follows
  sed 's/^host=.*/host=127.0.0.2/' "$dir/murmur.ini" > "$dir/init.ini"
  /usr/sbin/murmurd -fg -ini "$dir/init.ini" > "$dir/init.log" 2>&1 &
  pid=$!
  for _ in $(seq 1 100); do
    [ "$(sqlite3 "$dir/murmur.sqlite" "select count(*) from acl" 2>/dev/null || echo 0)" -gt 0 ] && break
    sleep 0.1
  done
  kill "$pid"; wait "$pid" || true
  # MakeTempChannel (0x400) for @all on the root channel and below
  sqlite3 "$dir/murmur.sqlite" "update acl set grantpriv = grantpriv | 1024 where channel_id = 0 and group_name = 'all'"
fi
exec /usr/sbin/murmurd -fg -ini "$dir/murmur.ini"
