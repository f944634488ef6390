#!/usr/bin/env bash
# Start: builds the app, then runs it in its host, Robolectric (nl.telrovik.tv.host.AppHost),
# which takes commands on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Dtelrovik.cloudUrl="${TELROVIK_CLOUD_URL:-http://127.0.0.1:8702}" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore nl.telrovik.tv.host.AppHost
