#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin in generate-sources
# after maven-dependency-plugin copied every AAR to $OUT/aar-files/ (test AARs to $OUT/test-aar-files/).
#  0. unpack each AAR -> $OUT/aars/<groupId.artifactId>/
#  1. every AAR's classes.jar (and libs/*.jar) -> $OUT/classes  (test AARs -> $OUT/test-classes)
#  2. Debian's aapt (aapt1) links src/main/res over the AARs' res dirs against the API-29
#     framework-res.apk -> $OUT/resources.ap_ (for Robolectric) and R.java for the app's package and
#     every library package that has an R.txt (same ids everywhere), then javac -> $OUT/classes
set -euo pipefail
BASE=${1:?project basedir}; OUT=${2:?output dir}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

unpack_aars() { # $1 = dir of .aar files (maven-dependency-plugin copy-dependencies), $2 = dir to unpack into
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$2/$(basename "$f" .aar)" 2>/dev/null || true
  done
}
unpack_aars "$OUT/aar-files" "$OUT/aars"
if [ -d "$OUT/test-aar-files" ]; then unpack_aars "$OUT/test-aar-files" "$OUT/test-aars"; fi

unpack_classes() { # $1 = dir of unpacked AARs, $2 = class dir
  rm -rf "$2"; mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack_classes "$OUT/aars" "$OUT/classes"
if [ -d "$OUT/test-aars" ]; then unpack_classes "$OUT/test-aars" "$OUT/test-classes"; fi

# --- resources ---
MANIFEST="$BASE/src/main/AndroidManifest.xml"
[ -f "$MANIFEST" ] || { echo "no $MANIFEST" >&2; exit 1; }
RES_ARGS=(); PKGS=()
if [ -d "$BASE/src/main/res" ]; then RES_ARGS+=(-S "$BASE/src/main/res"); fi
if [ -d "$BASE/src/main/assets" ]; then RES_ARGS+=(-A "$BASE/src/main/assets"); fi
# library res dirs, copied so that files aapt1 can't handle can be dropped (see below)
rm -rf "$OUT/lib-res"; mkdir -p "$OUT/lib-res"
for d in "$OUT"/aars/*/; do
  name=$(basename "$d")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$OUT/lib-res/$name"
    RES_ARGS+=(-S "$OUT/lib-res/$name")
  fi
done
# the SDK part of the tree has its own R package
PKGS+=(com.obrerio.android)
# framework-res.apk is API 29: attributes newer than that are unknown to aapt1.
#  - res dirs qualified -v31 and newer only matter on newer devices: drop them
#    (today only core-splashscreen's values-v31, which sets android:windowSplashScreen*)
#  - core's <declare-styleable ColorStateListItem> names android:lStar (API 31): rename it to a local attr
#    android_lStar, so R.styleable.ColorStateListItem_android_lStar still exists for core's compiled code
find "$OUT/lib-res" -mindepth 2 -maxdepth 2 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' -prune -exec rm -rf {} +
grep -rl 'name="android:lStar"' "$OUT/lib-res" | xargs -r sed -i 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
# aapt1 predates the <id name="..."/> short form that newer AARs use
find "$OUT/lib-res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' {} +
EXTRA=$(IFS=:; echo "${PKGS[*]}" | tr ':' '\n' | sort -u | paste -sd:)
rm -rf "$OUT/gen"; mkdir -p "$OUT/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" \
  -J "$OUT/gen" --extra-packages "$EXTRA" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
find "$OUT/gen" -name R.java > "$OUT/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$OUT/classes" @"$OUT/r-sources.txt"
# Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$OUT/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
echo "android-prepare: $(ls -d "$OUT"/aars/*/ | wc -l) AARs, $(wc -l < "$OUT/r-sources.txt") R classes, $OUT/resources.ap_"
