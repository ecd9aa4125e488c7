#!/usr/bin/env bash
# Stand-in for the app's backend, Cognito login, Foursquare and asset hosts: compiles
# stubs/server (plain JDK 17) into stubs/server/target and runs it.
# Usage: stubs/server/run.sh [port] [seed.json]   (defaults: 8790, stubs/server/seed.json)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$here/target/classes"
javac -nowarn -d "$here/target/classes" "$here"/src/com/daldanix/stubserver/*.java
exec java -Djava.awt.headless=true -cp "$here/target/classes" com.daldanix.stubserver.StubServer "${1:-8790}" "${2:-$here/seed.json}"
