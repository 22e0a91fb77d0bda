#!/usr/bin/env bash
# Starts the app under Robolectric and one of its components; prints what comes back (see README).
#   ./start.sh activity CLASS|ACTION [key=value ...]
#   ./start.sh service CLASS|ACTION [key=value ...]        (started with these extras)
#   ./start.sh bind CLASS|ACTION [what:int=N key=value ...] (a Message to its Messenger)
#   ./start.sh provider AUTHORITY METHOD [ARG] [key=value ...]
#   ./start.sh broadcast|local-broadcast ACTION [key=value ...]
#   ./start.sh accessibility CLASS eventType:int=N [packageName=P]   (one event to that service)
# key:int=, key:long=, key:bool= give other types; secure:NAME=VALUE sets a secure setting first;
# package:NAME[/KEY=VALUE] installs another app (with that meta-data, typed as extras);
# memory-app installs the memory app's stand-in; page:LINE|LINE shows a page first;
# LAUNCH_WAIT=seconds lets it run longer (default 3).
set -euo pipefail
cd "$(dirname "$0")"
[ $# -ge 2 ] || { sed -n '2,13p' "$0"; exit 2; }
mkdir -p build/app/target
args=$(mktemp)
if [ "$1" = provider ] && [ $# -ge 4 ] && [[ "$4" == *=* ]]; then set -- "$1" "$2" "$3" "" "${@:4}"; fi
printf '%s\n' "$@" > "$args"
mvn -q install -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.output=false \
    -Drobolectric.logging=stdout -Dlaunch.file="$args" -Dlaunch.wait="${LAUNCH_WAIT:-3}" \
    | grep -v '^\[Robolectric\] WARN: Android SDK 3[67]'
