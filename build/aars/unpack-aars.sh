#!/usr/bin/env bash
# Unzips each AAR in target/aar-files: its classes (and libs/*.jar) into target/classes, its res/ into
# target/res/<name>/, and records its package (from its manifest) in target/res/packages.txt for aapt.
set -euo pipefail
target=$1
rm -rf "$target/res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/res"
: > "$target/res/packages.txt"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    tmp="$target/aar-tmp/$name"
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        cp -r "$tmp/res" "$target/res/$name"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then echo "$name $pkg" >> "$target/res/packages.txt"; fi
done
rm -rf "$target/aar-tmp"
python3 "$(dirname "$0")/fix-res.py" "$target"/res/*/
