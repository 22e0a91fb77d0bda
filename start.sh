#!/usr/bin/env bash
# Starts the app under Robolectric and one of its components; prints what comes back (see README).
#   ./start.sh activity CLASS|ACTION [key=value ...]
#   ./start.sh service CLASS|ACTION [key=value ...]        (started with these extras)
#   ./start.sh bind CLASS|ACTION [what:int=N key=value ...] (a Message to its Messenger)
#   ./start.sh provider AUTHORITY METHOD [ARG] [key=value ...]
#   ./start.sh broadcast|local-broadcast ACTION [key=value ...]
#   ./start.sh accessibility CLASS eventType:int=N [packageName=P]   (one event to that service)
#   ./start.sh ... then tap TEXT   (the user taps the view showing TEXT: a shown dialog's, else the activity's in front)
# key:int=, key:long=, key:bool=, key:intent=URI, key:component=PKG/CLASS give other types;
# secure:NAME=VALUE / system:NAME=VALUE set a setting first, prop:NAME=VALUE a system property;
# package:NAME[@VERSION][/KEY=VALUE] installs another app (with that meta-data, typed as extras);
# memory-app installs the memory app's stand-in; page:LINE|LINE shows a page first, page-html:FILE
# a WebView of that file (at page-url:URL), page-component:PKG/CLASS names its activity;
# grant:PERMISSION grants a permission; locked locks the screen (the user unlocks when the app asks);
# qualifiers:Q sets the screen (Robolectric qualifiers); accessibility takes className= and text= too;
# `then` between two starts runs the second in the same app after the first;
# LAUNCH_WAIT=seconds lets each start run longer (default 3).
set -euo pipefail
here=$PWD
cd "$(dirname "$0")"
[ $# -ge 2 ] || { sed -n '2,18p' "$0"; exit 2; }
mkdir -p build/app/target
args=$(mktemp)
printf '%s\n' "$@" > "$args"
mvn -q install -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.output=false \
    -Drobolectric.logging=stdout -Dlaunch.file="$args" -Dlaunch.dir="$here" -Dlaunch.wait="${LAUNCH_WAIT:-3}" \
    | grep -v '^\[Robolectric\] WARN: Android SDK 3[67]'
