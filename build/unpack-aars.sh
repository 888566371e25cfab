#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar/NAME and its classes into target/classes
# (maven-dependency-plugin's unpack cannot open .aar files).
set -euo pipefail
T=$1
mkdir -p "$T/aar" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$T/aar/$name"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
  touch "$d/.done"
done
# Of the jars' META-INF only Kotlin's module files stay: kotlinc finds top-level functions
# (viewModels, liveData, viewModelScope...) through them.
find "$T/classes/META-INF" -type f ! -name '*.kotlin_module' -delete
