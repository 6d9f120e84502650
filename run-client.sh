#!/bin/bash
# Builds the client (once) and starts it under Xvfb, against the stand-ins on 127.0.0.1.
# Usage: ./run-client.sh [PROFILE_DIR] [more java options]   (profile default: ~/.config/AlnoFen)
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
[ -f target/classpath.txt ] && [ -f target/gap-client-1.0.0.jar ] || \
  "${MVN:-mvn}" -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# On x86-64, the first start unpacks the Chromium natives of the jcef build on the classpath into
# resources/chat/cef, where the native chat looks for them (the client starts without them on failure).
if [ "$(uname -m)" = x86_64 ] && [ ! -f resources/chat/cef/libjcef.so ]; then
  jcef=$(grep -o 'jcef-api/[^/]*' target/classpath.txt | cut -d/ -f2 || true)
  rm -rf target/cef resources/chat/cef && "${MVN:-mvn}" -B -q dependency:unpack -Dmdep.unpack.includes='*.tar.gz' -DoutputDirectory=target/cef \
    -Dartifact="me.friwi:jcef-natives-linux-amd64:$jcef" && mkdir -p target/cef/natives resources/chat && \
    tar xzf target/cef/*.tar.gz -C target/cef/natives && mv target/cef/natives resources/chat/cef || echo "No Chromium natives: the chat view shows its recovery panel" >&2
fi
profile=()
if [ $# -gt 0 ]; then profile=(-Dfaf.preferencesDir="$1" -Duser.home="$1"); shift; fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" "$JAVA_HOME/bin/java" "${profile[@]}" -DnativeDir=stubs/natives "$@" \
  -cp "target/gap-client-1.0.0.jar:$(cat target/classpath.txt)" com.alnofen.client.Main
