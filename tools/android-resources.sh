#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class paths and links the app's res/ with the AARs'
# res/ through Debian's aapt (packages aapt, android-framework-res): the resource APK and the
# libraries' R classes. Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-res" "$T/aar-jars" "$T/generated-sources/aapt" "$T/classes" \
  "$T/test-classes/com/android/tools"
# The manifest with the build's settings filled in (pom.xml: transport.manifest.root, app.debuggable).
sed -e "s|@TRANSPORT_MANIFEST_ROOT@|${TRANSPORT_MANIFEST_ROOT:-}|" -e "s|@DEBUGGABLE@|${DEBUGGABLE:-false}|" \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
resources=()
packages=()
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  # Test-only AARs (Robolectric's) go to the test classes, the app's to the main classes.
  destination="$T/test-classes"
  [ -e "$T/aars/main/$name.aar" ] && destination="$T/classes"
  unzip -q -o -p "$aar" classes.jar > "$T/aar-jars/$name.jar"
  unzip -qq -o "$T/aar-jars/$name.jar" -d "$destination"
  rm -f "$destination"/META-INF/MANIFEST.MF
  [ "$destination" = "$T/classes" ] || continue
  if unzip -l "$aar" 'res/*' 2>/dev/null | grep ' res/.*/.' >/dev/null; then
    unzip -q -o "$aar" 'res/*' -d "$T/aar-res/$name"
    # Debian's aapt predates <id name=".."/> in values and android:lStar (API 31).
    find "$T/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    resources+=(-S "$T/aar-res/$name/res")
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/AndroidManifest.xml" -S src/main/res "${resources[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java (src/main/java); res/values/public.xml pins the same ids.
rm -f "$T/generated-sources/aapt/digital/svoboda/android/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=digital.svoboda.android
PROPERTIES
