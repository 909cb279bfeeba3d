#!/usr/bin/env bash
# Run by Maven (generate-sources), after dependency:copy-dependencies put every AAR in target/aar.
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) goes to target/classes
#     (androidx.test ones to target/test-classes), because Maven puts AAR files, not their classes, on the classpath;
#  2. merges the manifest: the plugin's src/main/AndroidManifest.xml plus the test app's uses-sdk and
#     <application> (src/test/android/AndroidManifest.xml), and the assets: Capacitor's + the app's (src/test/assets);
#  3. links Capacitor's res + all AAR res with Debian's aapt (API 29 framework-res) into
#     target/resources.ap_ (+ those assets), generating R.java for the plugin, Capacitor and every AAR package;
#  4. writes Robolectric's build-system properties (binary resources mode) pointing at that APK.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
MANIFEST=$T/AndroidManifest.xml
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
{ sed '/<\/manifest>/d' src/main/AndroidManifest.xml
  sed -n '/<uses-sdk/,/<\/application>/p' src/test/android/AndroidManifest.xml
  echo '</manifest>'; } > "$MANIFEST"
cp -r "$CAP/assets/." src/test/assets/. "$T/assets"
RES=()
PKGS=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  dest="$T/classes"
  case "$d" in */monitor-*|*/espresso-*) dest="$T/test-classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31); the stand-in attr keeps the
    # R.styleable.ColorStateListItem_android_lStar field that androidx.core's bytecode reads.
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g;
               s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      "$d"/res/values*/*.xml
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M "$MANIFEST" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$CAP/res" "${RES[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/$MANIFEST" "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
