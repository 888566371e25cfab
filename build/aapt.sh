#!/usr/bin/env bash
# Debian's aapt (v1) makes R for the app and every AAR package from src/main/res and
# each AAR's res, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1 FRAMEWORK=$2
python3 build/fixres.py "$T"
args=() pkgs=(com.britetia.csmlib)
for d in "$T"/aar/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/merged"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cp src/main/AndroidManifest.xml "$T/merged/AndroidManifest.xml"
