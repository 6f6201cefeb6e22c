#!/usr/bin/env bash
# Starts the stub server (stubs/server) in the background unless one answers already, and waits
# for it. Source it: it sets stub_pid (empty when one was running). USERS= starts it with no users.
[ -d stubs/server/node_modules ] || npm ci --prefix stubs/server --no-audit --no-fund
stub_pid=
if ! (exec 3<>/dev/tcp/127.0.0.1/8321) 2>/dev/null; then
  mkdir -p target
  node stubs/server/server.js > target/stub-server.log 2>&1 &
  stub_pid=$!
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8321) 2>/dev/null && break; sleep 0.2; done
fi
