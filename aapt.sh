#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the classpath, res/ for aapt) and
# packages every resource and asset into target/resources.apk, generating the libraries' R classes.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
for aar in $t/aar/test/*.aar; do unzip -qo -p "$aar" classes.jar > $t/aar/tmp.jar; unzip -qo $t/aar/tmp.jar -d $t/test-classes; done
res=(-S src/main/res -S "$capacitor/res")
packages=
for aar in $t/aar/main/*.aar; do
  dir=$t/aar/x/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    sed -i 's|<id name=|<item type="id" name=|g' "$dir"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r "$capacitor"/assets/. src/main/assets/. $t/assets/
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -m -J $t/generated-sources/r -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralbeto.bravio\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
