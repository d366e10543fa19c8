#!/bin/sh
# Start command: runs the app under Robolectric (its host here) along a GPS route with
# stubs/launcher/.../RouteLauncher.java; its host part (AppHost) starts the server stand-in on free
# local ports and stops it at the end. Usage: sh stubs/start.sh [route file, default stubs/route.txt]
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=RouteLauncher -Dsurefire.failIfNoSpecifiedTests=false -Droute="${1:-stubs/route.txt}"
