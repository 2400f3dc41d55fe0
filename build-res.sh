#!/bin/bash
# Run by Maven (generate-sources): links src/main/res and every AAR's res/ with Debian's aapt into
# R classes and a resource apk for Robolectric, puts the AARs' classes on the class path, and
# makes the certificate of the content-server stand-in (stubs/server).
set -e
cd "$(dirname "$0")"
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
t=$PWD/target
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/tmp"
resargs=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
      # rewrites that Debian's aapt (API 29) needs to read these newer files
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"[^/>]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true; done
  fi
  if [ -d "$d/res" ]; then
    resargs+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${resargs[@]}" \
  -A src/main/assets -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app-res.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app-res.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
if [ ! -f "$t/stub-server.p12" ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias stub -dname CN=stub -validity 3650 -storetype PKCS12 \
    -ext SAN=dns:data.app.example,dns:files.lureapp.example,dns:data.appserver.example \
    -keystore "$t/stub-server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
