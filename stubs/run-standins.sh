#!/bin/bash
# Starts the stand-ins of the game's servers on 127.0.0.1 and waits: the game-server stand-in
# (HTTP 18100, lobby 18101, live replays 18102), Debian's ngircd (IRC, 6667) and mumble-server
# (voice, 64738). Ctrl-C stops them all. Arguments are Java options of the game-server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
[ -f target/classpath.txt ] && [ -f target/gap-client-1.0.0.jar ] || \
  "${MVN:-mvn}" -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
trap 'kill 0' EXIT
/usr/sbin/ngircd -n -f stubs/ngircd/ngircd.conf &
stubs/mumble/run-mumble-server.sh "${TMPDIR:-/tmp}/gap-mumble" 64738 &
"$JAVA_HOME/bin/java" "$@" -cp "target/gap-client-1.0.0.jar:$(cat target/classpath.txt)" com.alnofen.stub.GameServerStandIn stubs/data/seed.json &
wait
