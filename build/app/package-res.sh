#!/usr/bin/env bash
# Packages the app's manifest, res (src/main/res, stubs/res) and assets with the AARs' res through
# Debian's aapt, and compiles the R classes of the libraries' packages (and of the stand-ins' resource
# packages). The checked-in R.java files stay the app's R classes: every resource they name that res
# defines is pinned to their id by a public.xml made here from them. Robolectric finds the package
# through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
root=$1 aarres=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
pub=$target/res-public
rm -rf "$gen" "$pub" "$target/symbols"
mkdir -p "$gen" "$pub/values" "$target/symbols" "$target/test-classes/com/android/tools"

resdirs=(-S "$root/src/main/res")
[ -d "$root/stubs/res" ] && resdirs+=(-S "$root/stubs/res")
packages=com.support.appcompat:com.support.dialog
while read -r name pkg; do
    [ -d "$aarres/$name" ] && resdirs+=(-S "$aarres/$name")
    packages=$packages:$pkg
done < "$aarres/packages.txt"
common=(-f --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$framework")
[ -d "$root/src/main/assets" ] && common+=(-A "$root/src/main/assets")

# pass 1: which resources are defined
aapt package "${common[@]}" "${resdirs[@]}" --output-text-symbols "$target/symbols" -J "$target/symbols" >/dev/null
# pin each defined resource that a checked-in R.java names to the id it gives there
python3 - "$root/src/main/java" "$target/symbols/R.txt" "$pub/values/public.xml" <<'PY'
import re, sys, pathlib
src, symbols, out = sys.argv[1:]
defined = set()
for line in open(symbols):
    kind, rtype, name = line.split()[:3]
    if kind == 'int' and rtype != 'styleable':
        defined.add((rtype, name))
pinned = {}
for f in pathlib.Path(src).rglob('R.java'):
    rtype = None
    for line in f.read_text().splitlines():
        m = re.search(r'static final class (\w+)', line)
        if m:
            rtype = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and rtype not in ('styleable', 'anim', 'attr') and (rtype, m.group(1)) in defined:
            pinned[(rtype, m.group(1))] = int(m.group(2))
# aapt 1 wants attr as the package's first type (0x7f01), where the checked-in R classes have anim
# (their attr is 0x7f04): neither anim nor attr ids of theirs are used by code, so they stay unpinned
pinned[('attr', min(name for rtype, name in defined if rtype == 'attr'))] = 0x7f010000
with open(out, 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (rtype, name), rid in sorted(pinned.items(), key=lambda kv: kv[1]):
        o.write(f'    <public type="{rtype}" name="{name}" id="0x{rid:08x}" />\n')
        if rtype == 'id':  # an id made by a layout's @+id is not yet defined where public.xml is read
            o.write(f'    <item type="id" name="{name}" />\n')
    o.write('</resources>\n')
PY
# pass 2: the package, with the ids pinned, and the libraries' R classes
aapt package "${common[@]}" -S "$pub" "${resdirs[@]}" -m -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
# the checked-in R classes stay; aapt's R for the manifest package is not used. The others are
# compiled here (without aapt's long comments) into target/classes, where both compilers find them.
rm -f "$gen/com/oplus/gleanerservice/R.java"
# android:lStar, taken out of the AARs' res for aapt 1, reads as the library's own lStar attr there
find "$gen" -name R.java -exec sed -i -E -e '/^\s*\/\*\*/,/\*\//d' \
    -e 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p "$target/classes"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.oplus.gleanerservice
PROPS
