#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin), from the project folder.
# 1. Unpacks the AARs that maven-dependency-plugin copied: main ones into target/classes, test-only ones
#    into target/test-classes (Maven puts no AAR on a class path).
# 2. Debian's aapt (v1) builds R for the app and each library, and target/resources.ap_ for Robolectric.
#    src/main/java/androidx/cardview/R.java ships fixed ids, so no R is generated for androidx.cardview and a
#    generated public.xml pins those names to those ids (plus one entry of every other type to its type id,
#    since aapt v1 wants the types in order).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build pom.xml \
        -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
    echo "resources up to date"; exit 0
fi
rm -rf "$T/aar" "$T/r-pass1" "$T/public-res"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/r-pass1" "$T/public-res/values"

unpack() { # aar, classes folder
    local aar=$1 out=$2 dir
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$out/META-INF"
}

RES_ARGS=() PACKAGES=()
for aar in "$T"/aar-main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && PACKAGES+=("$pkg")
done
for aar in "$T"/aar-all/*.aar; do
    [ -f "$T/aar-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

run_aapt() { # first -S folder (may be empty), R folder, apk
    local first=() ; [ -n "$1" ] && first=(-S "$1")
    aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -m \
        "${first[@]}" -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" --extra-packages "$EXTRA" -J "$2" -F "$3"
}

# Pass 1: the ids aapt picks by itself.
run_aapt "" "$T/r-pass1" "$T/r-pass1/resources.ap_"

# public.xml: the cardview ids (attr 0x03, color 0x05, dimen 0x06, style 0x10), and the first entry of every
# other type at the next free type id, so that attr comes first and slots 1 and 2 stay empty.
aapt dump resources "$T/r-pass1/resources.ap_" | python3 -c '
import re, sys
pinned = {}
src = open("src/main/java/androidx/cardview/R.java").read()
for kind, body in re.findall(r"class (attr|color|dimen|style) \{(.*?)\}", src, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        pinned[(kind, name)] = int(value)
pinned_types = {(v >> 16) & 0xff for v in pinned.values()}
first = {}
for m in re.finditer(r"resource 0x7f(..)(....) [\w.]+:(\w+)/(\S+?):", sys.stdin.read()):
    tid, eid, kind, name = int(m.group(1), 16), int(m.group(2), 16), m.group(3), m.group(4)
    if eid == 0:
        first.setdefault(kind, (tid, name))
lines = []
for (kind, name), value in sorted(pinned.items()):
    xname = name.replace("_", ".") if kind == "style" else name
    lines.append(f"  <public type=\"{kind}\" name=\"{xname}\" id=\"0x{value:08x}\"/>")
slot = 3  # slots 1 and 2 stay empty: attr must come first
for kind, (tid, name) in sorted(first.items(), key=lambda kv: kv[1][0]):
    if kind in ("attr", "color", "dimen", "style"):
        continue
    slot += 1
    while slot in pinned_types:
        slot += 1
    lines.append(f"  <public type=\"{kind}\" name=\"{name}\" id=\"0x7f{slot:02x}0000\"/>")
print("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(lines) + "\n</resources>")
' > "$T/public-res/values/public.xml"

# Pass 2: the real build, with the pins.
rm -rf "$T/generated-sources/r"/*
run_aapt "$T/public-res" "$T/generated-sources/r" "$T/resources.ap_"
rm -rf "$T/generated-sources/r/androidx/cardview"
