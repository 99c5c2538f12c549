#!/usr/bin/env bash
# Called by Maven (generate-sources) after maven-dependency-plugin copied the AAR files
# into target/aar (compile+runtime scope) and target/aar-test (test-only scope).
# 1) puts each AAR's classes.jar content on the class path (target/classes, or target/test-classes for test-only AARs)
# 2) compiles app + AAR res with Debian aapt into target/resources.ap_ and R.java for the app and library packages
# 3) writes com/android/tools/test_config.properties so Robolectric finds manifest + resource apk
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.jalvazo.camaliot
SKIP_R=" androidx.cardview androidx.lifecycle.service "   # these R classes are kept as sources
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$a" ] && rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done
res=(); pkgs=()
for d in $T/aar/*/; do d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [[ "$SKIP_R" == *" $pkg "* ]] || pkgs+=("$pkg")
  fi
done
for d in $T/aar-test/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK_RES" \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
EOT
