#!/usr/bin/env bash
# Builds and runs every test against a stub server started with no users.
set -euo pipefail
cd "$(dirname "$0")/.."
export USERS=
. build/stub-server.sh
trap '[ -z "$stub_pid" ] || kill $stub_pid' EXIT
mvn -B test
