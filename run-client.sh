#!/bin/bash
# Builds the client (once) and starts it under Xvfb, against the stand-ins on 127.0.0.1.
# Usage: ./run-client.sh [PROFILE_DIR] [more java options]   (profile default: ~/.config/AlnoFen)
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
[ -f target/classpath.txt ] && [ -f target/gap-client-1.0.0.jar ] || \
  "${MVN:-mvn}" -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
profile=()
if [ $# -gt 0 ]; then profile=(-Dfaf.preferencesDir="$1" -Duser.home="$1"); shift; fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" "$JAVA_HOME/bin/java" "${profile[@]}" -DnativeDir=stubs/natives "$@" \
  -cp "target/gap-client-1.0.0.jar:$(cat target/classpath.txt)" com.alnofen.client.Main
