#!/usr/bin/env bash
# Builds the app and starts it under Robolectric beside the stand-ins (see Start.java).
#   bash stubs/start.sh <elements file> [--no-sytavik] [--null-binding] [--log]  < commands
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.Start "$@"
