#!/bin/sh
# Start command: starts the server stand-in on free local ports, runs the app under Robolectric
# (its host here) along a GPS route with stubs/launcher/.../RouteLauncher.java, then stops the
# stand-in. Usage: sh stubs/start.sh [route file, default stubs/route.txt]
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/AppServer.java 0 0 > target/appserver.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
i=0
until grep -q "http on" target/appserver.log; do
  i=$((i + 1))
  if [ $i -gt 300 ]; then echo "server stand-in did not start"; exit 1; fi
  sleep 0.1
done
HTTP=$(sed -n 's/.*http on \([0-9]*\),.*/\1/p' target/appserver.log)
mvn -q -B test -Dtest=RouteLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.proxyPort="$HTTP" -Droute="${1:-stubs/route.txt}"
