#!/usr/bin/env bash
# The start: builds the app, then launches MainActivity under Robolectric and reads
# "Plugin.method {json}" and "intent <uri>" lines from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx4g --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.belvalor.pcmonitor.Start
