#!/usr/bin/env bash
# Lays the compiled source set out in one folder: src/main/java and stubs/, less the
# files named in build/left-out.txt (one path a line, then its reason).
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
rm -rf "$out"; mkdir -p "$out"
roots=(src/main/java); [ -d stubs ] && roots+=(stubs)
find "${roots[@]}" -type f \( -name '*.java' -o -name '*.kt' \) | sort > "$out.all"
sed -e 's/[[:space:]].*//' -e '/^#/d' -e '/^$/d' build/left-out.txt | sort -u > "$out.out"
comm -23 "$out.all" "$out.out" | while read -r f; do
  t=${f#src/main/java/}; t=${t#stubs/}
  mkdir -p "$out/$(dirname "$t")"; cp "$f" "$out/$t"
done
