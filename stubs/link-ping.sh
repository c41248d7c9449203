#!/usr/bin/env bash
# Stand-in for the phone's /system/bin/ping, which NetworkTester runs: installs Debian's
# iputils-ping and links its ping to /system/bin/ping, so the tester's pings run for real
# against loopback.
set -eu
if ! command -v ping >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq iputils-ping >/dev/null
fi
mkdir -p /system/bin
ln -sf "$(command -v ping)" /system/bin/ping
