#!/bin/sh
# Build step (generate-sources): turns the app's res, Capacitor's library and the unpacked AARs
# (target/aar) into what javac and Robolectric read: R classes, a resource apk and the classes.
set -e
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
RES="-S src/main/res -S $CAP/res" PKGS=com.getcapacitor.android
for f in "$T"/aar/*.aar; do
  a=${f%.aar}
  [ -d "$a" ] || unzip -qo "$f" -d "$a"
  # Debian's aapt reads ids only as <item type="id">, and its Android 10 framework has no lStar.
  [ -f "$a/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' "$a/res/values/values.xml"
  [ -d "$a/res" ] && RES="$RES -S $a/res" && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$T/classes"
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm "$T/generated-sources/r/com/pelvomex/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$CAP/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.pelvomex.app
PROPS
