#!/usr/bin/env bash
# The start: brings up the back office stand-ins (ARM database and HTTP API, payment gateway, object store,
# CUPS PDF printer), builds
# the program and the device stand-ins, then runs the front end's stand-in (standin.PosHost) on standard input.
# Usage: bash stubs/start.sh [appDir]   (lines "Class.method arg ..." on standard input)
set -euo pipefail
cd "$(dirname "$0")/.."
APP_DIR="${1:-target/pos-app}"
exec 9>/tmp/pos-start.lock
flock 9
# the servers these start outlive the start, so they do not take the lock with them
bash stubs/arm/arm-db.sh >&2 9>&-
bash stubs/printing.sh >&2 9>&-
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
bash stubs/devices/build.sh "$APP_DIR" >&2
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.ArmHttpServer 18080 >target/arm-http.log 2>&1 &
ARM_PID=$!
trap 'kill $ARM_PID 2>/dev/null || true' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.2; done
java -Djna.library.path="$PWD/target/devices" -cp "$CP" standin.PosHost "$APP_DIR" stubs/settings.json
