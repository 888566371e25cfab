#!/usr/bin/env bash
# The README's start command: builds the app and its host (unless START_NO_BUILD is set), then runs
# launcher.Main under Robolectric with the commands of the file given (or standard input).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -n "${START_NO_BUILD:-}" ] || mvn -B -q test-compile >&2
cp=target/start-classpath.txt
[ -s "$cp" ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp" >&2
exec java ${START_JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat "$cp")" launcher.Main "$@"
