#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and generates R with Debian's aapt.
# Run by Maven (exec-maven-plugin) in generate-sources, after copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar/x $t/generated-sources/r

unpack() { # aar, class folder
    local name=$(basename "$1" .aar) d=$t/aar/x/$(basename "$1" .aar)
    if [ ! -f "$d/.done" ] || [ ! -f "$2/.$name" ]; then
        rm -rf "$d"; mkdir -p "$d"
        unzip -qo "$1" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
        touch "$d/.done" "$2/.$name"
    fi
}

res_args=(-S src/main/res)
packages=()
for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    d=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $t/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_
