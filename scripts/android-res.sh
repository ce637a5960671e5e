#!/usr/bin/env bash
# 1. unpacks the AARs that maven-dependency-plugin copied to <build>/aar-files(-test)/ into <build>/aars/<name>/
#    and merges their classes.jar (+ libs/*.jar) into <build>/classes (test AARs: <build>/test-classes)
# 2. builds the app's resource APK and R.java (app package + every library package) with Debian's aapt
# usage: android-res.sh <project basedir> <build dir>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29 (Debian android-framework-res)
APP_PKG=com.tortatra.mdm
MAX_API=29

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() {  # <aar dir> <classes dest>
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$OUT/aars/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # keep META-INF/*.kotlin_module: kotlinc needs them to see top-level functions (setContent, installSplashScreen...)
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
mkdir -p "$OUT/classes" "$OUT/test-classes"
unpack "$OUT/aar-files" "$OUT/classes"
unpack "$OUT/aar-files-test" "$OUT/test-classes"
# test-scope AARs are only unpacked for their classes: keep their res out of the app
for f in "$OUT"/aar-files-test/*.aar; do [ -e "$f" ] && rm -rf "$OUT/aars/$(basename "$f" .aar)"; done

LIBRES=$OUT/lib-res
GEN=$OUT/generated-sources/r
rm -rf "$LIBRES" "$GEN"
mkdir -p "$LIBRES" "$GEN"

RES_ARGS=(-S "$BASE/src/main/res")   # first -S wins on conflicts
PKGS=()
for aar in "$OUT"/aars/*/; do
  name=$(basename "$aar")
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # a library whose R.txt is non-empty has classes that reference <pkg>.R
  if [ -n "$pkg" ] && [ -s "$aar/R.txt" ]; then PKGS+=("$pkg"); fi
  [ -d "$aar/res" ] || continue
  mkdir -p "$LIBRES/$name"
  for d in "$aar"/res/*/; do
    dn=$(basename "$d")
    # skip qualifier dirs newer than the API 29 framework we link against (values-v31, values-night-v31, ...)
    if [[ $dn =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > MAX_API )); then continue; fi
    cp -r "$d" "$LIBRES/$name/"
  done
  # android:lStar (API 31) appears in androidx.core: drop the styleable entry and the attribute uses
  for f in $(grep -rl 'android:lStar' "$LIBRES/$name" || true); do
    sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ *android:lStar="[^"]*"//g' "$f"
  done
  # aapt2-only shorthand <id name="x"/> -> <item name="x" type="id"/> for aapt (v1)
  for f in $(grep -rl '<id name=' "$LIBRES/$name" || true); do
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' "$f"
  done
  RES_ARGS+=(-S "$LIBRES/$name")
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$OUT/app-resources.apk"

# Tell Robolectric where the app's resources and manifest are (what the Android Gradle plugin would write)
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_resource_apk=$OUT/app-resources.apk
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
echo "aapt: R.java for $APP_PKG + ${#PKGS[@]} library packages"
