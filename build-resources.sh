#!/usr/bin/env bash
# Packages the app's and the AARs' resources with Debian's aapt, generates R for the app and every
# library package, and puts the AARs' classes on the class path. Called by the pom in generate-sources.
# Usage: build-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
done
# aapt 1 reads neither <id name=.../> nor the framework attribute android:lStar (newer than its framework)
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
libres=()
for r in $T/aar/*/res; do [ -d "$r" ] && libres+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -J $T/generated-sources/r \
  -F $T/resources.ap_ -S src/main/res "${libres[@]}" --extra-packages "$packages"
# the styleable index that core's colour-state-list inflater reads under its framework name
find $T/generated-sources/r -name R.java -exec sed -i \
  's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' {} +
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-sources.txt
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prilelor.samachar
PROPS
