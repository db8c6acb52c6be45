#!/usr/bin/env bash
# Until every file under src/main/java compiles, the build compiles a copy of that tree that leaves out
# the files named in tools/left-out.txt (one path a line, relative to src/main/java; '#' starts a comment).
# When the list is empty, this script and the list go and the pom points back at src/main/java.
set -euo pipefail
BASE=${1:?project basedir}; OUT=${2:?output dir}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/tools/left-out.txt" | while read -r f; do
  [ -n "$f" ] && rm -f "$OUT/$f"
done
echo "included-sources: $(find "$OUT" -name '*.kt' | wc -l) files compiled, $(grep -cv '^\s*\(#\|$\)' "$BASE/tools/left-out.txt") left out"
