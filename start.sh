#!/usr/bin/env bash
# The start command: runs the app under Robolectric and reads typed commands (see README).
# Usage: bash start.sh [server-url]   (default http://localhost:8080; the server stand-in's address)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/cp.txt ] && [ target/test-classes/com/jalvazo/camaliot/Launcher.class -nt pom.xml ] ||
  mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Dcamaliot.server="${1:-http://localhost:8080}" -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore com.jalvazo.camaliot.Launcher
