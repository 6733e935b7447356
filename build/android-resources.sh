#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (Maven puts no AAR on a class path): their classes go to
# target/classes (test AARs to target/test-classes), their res/ to Debian's aapt, which makes R and resources.ap_.
# Usage: android-resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=() pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    out="$t/classes"
    case "$aar" in */aars/test/*) out="$t/test-classes" ;; esac
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt v1 rejects a format on android: attrs inside declare-styleable ("already defined").
        find "$d/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's/<attr format="[^"]*" (name="android:)/<attr \1/g; s/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_" -0 wav \
    ${extra:+--extra-packages "$extra"}
