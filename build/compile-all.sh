#!/usr/bin/env bash
# Compiles every Java file of the tree (src/main/java, stubs/java) against the libraries and a
# fresh R, into a scratch folder, and lists the errors per file. Needs one Maven build first
# (`mvn -q generate-sources`), which resolves and unpacks the libraries.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
mkdir -p "$out/r" "$out/classes"
R_OUT="$out/r" bash "$root/build/android-res.sh" || exit 1
cp="$(cat "$t/jars.txt"):$(ls "$t"/aar/*/classes.jar | paste -sd:)"
find "$root/src/main/java" "$root/stubs/java" "$out/r" -name '*.java' > "$out/files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out/classes" -cp "$cp" @"$out/files" > "$out/log" 2>&1
grep -E '^/.*\.java:[0-9]+: error' "$out/log" | sed -E "s|^$root/||; s|:[0-9]+: error:.*||" | sort | uniq -c | sort -rn
echo "$(grep -cE '\.java:[0-9]+: error' "$out/log") errors"
[ -n "${1:-}" ] && cp "$out/log" "$1"
true
