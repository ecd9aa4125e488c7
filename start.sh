#!/usr/bin/env bash
# The app's start: the stand-in server (unless it is running), then LauncherActivity under Robolectric,
# printing each screen the app reaches until it waits for input (see src/test/java/com/daldanix/StartApp.java).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/8790) 2>/dev/null; then
    stubs/server/run.sh > target/stub-server.log 2>&1 &
    for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/8790) 2>/dev/null && break; sleep 0.2; done
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
