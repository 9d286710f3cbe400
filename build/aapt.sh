#!/usr/bin/env bash
# Puts each AAR's classes on the class path and runs Debian's aapt over the app's and the AARs'
# resources: it writes R.java (the app's and the AARs' packages) and the resource file for Robolectric.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/AndroidManifest.xml" ] || continue
    case "$d" in *.monitor-*|*.espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        # exit code 11: the jar holds nothing besides META-INF (support-v4 only gathers the others)
        [ ! -f "$j" ] || unzip -qo "$j" -x 'META-INF/*' -d "$out" || [ $? = 11 ]
    done
    [ "$out" = $t/classes ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -I "$framework" \
    -J $t/generated-sources/r -F $t/watermark.ap_
