#!/usr/bin/env bash
# Starts the program: the stub server with its seed users, then the launcher activity in its
# host here, Robolectric. It prints the screen's texts and saves it as target/screens/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
. build/stub-server.sh
trap '[ -z "$stub_pid" ] || kill $stub_pid' EXIT
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
