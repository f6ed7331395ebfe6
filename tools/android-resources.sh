#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: unpacks the AARs' classes onto the class paths,
# runs Debian's aapt over the app's and the libraries' resources (R.java and the resource apk),
# writes BuildConfig and Robolectric's test_config.properties.
# Usage: tools/android-resources.sh TARGET_DIR VERSION_NAME VERSION_CODE
set -euo pipefail
target=$1; version_name=$2; version_code=$3
root=$(cd "$(dirname "$0")/.." && pwd)
pkg=com.GQ.PineapplePeps
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$target/generated-sources/r"

unpack() { # aar dir, classes dir
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar); tmp="$target/aar-x/$name"
  rm -rf "$tmp"; mkdir -p "$tmp"; unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" || [ $? -eq 11 ]; fi
  done
  return 0
}

extra=()
res_args=()
if [ ! -f "$target/aar-x/.done" ]; then
  for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done
  # framework-res is API 29: the libraries' resources for later APIs and aapt2-only forms go, but
  # for the layouts, which use no later attributes (Glance's widget layouts exist only as -v31/-v33).
  for dir in "$target"/aar-x/*/res; do
    [ -d "$dir" ] || continue
    find "$dir" -maxdepth 1 -type d -name '*-v[0-9]*' ! -name 'layout-*' | while read -r d; do
      v=$(echo "$d" | sed -E 's/.*-v([0-9]+).*/\1/'); if [ "$v" -ge 30 ]; then rm -rf "$d"; fi; done
    find "$dir" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d'
  done
  touch "$target/aar-x/.done"
fi
for lib in "$target"/aar-x/*; do
  [ -d "$lib" ] || continue
  [ -f "$lib/R.txt" ] || continue
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra+=("$p")
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] && res_args+=(-S "$lib/res")
done
extra_joined=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra_joined"

cat > "$target/generated-sources/r/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$pkg";
    public static final String VERSION_NAME = "$version_name";
    public static final int VERSION_CODE = $version_code;
}
JAVA
find "$target/generated-sources/r" -name '*.java' > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
