#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes into target/classes, makes R for the app and the
# AARs with aapt, and writes the test_config.properties that hands the manifest and compiled resources to Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-x
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.rentalio.umasou.app
P
# The upload site (https://up.qiniu.com/) is reached through the JVM's host resolution: tests run with this hosts file,
# and with this key pair as their trust store, which the replacement server serves the site's TLS with.
printf '127.0.0.1 localhost up.qiniu.com\n' > $t/hosts
[ -f $t/upload.jks ] || keytool -genkeypair -alias up.qiniu.com -keyalg RSA -keysize 2048 -validity 3650 -dname CN=up.qiniu.com \
  -ext SAN=dns:up.qiniu.com -storetype JKS -keystore $t/upload.jks -storepass changeit -keypass changeit -noprompt
