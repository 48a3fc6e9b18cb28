#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, generate-sources) with the resolved AARs, ':'-joined.
# Unpacks each AAR into target/aar/NAME, puts its classes into target/classes, runs Debian's aapt
# once to make R for the app and every AAR package plus target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() packages=()
IFS=':' read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/MANIFEST.MF'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=garnedor.dailywallpapers
EOF
