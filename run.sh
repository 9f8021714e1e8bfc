#!/usr/bin/env bash
# Starts the app in its host, Robolectric, against the order-server stand-in (stubs/OrderServer.java) on a free
# loopback port, then stops the stand-in. Usage: ./run.sh [DATAFILE] [-Dcust=C001] [-Dappsetup=yyy] [-Dchkt=60]
set -e
cd "$(dirname "$0")"
data=stubs/messages.txt
if [ $# -gt 0 ] && [ "${1#-D}" = "$1" ]; then data=$1; shift; fi
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java stubs/OrderServer.java "$port" "$data" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 $server; sleep 0.2; done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dport="$port" "$@"
