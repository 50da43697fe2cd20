#!/usr/bin/env bash
# Android glue for a Maven-only build (run by maven-antrun-plugin in generate-sources).
#   $1 = project.build.directory (target), cwd = project basedir.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
RES=(); PKGS=()

# AARs copied by maven-dependency-plugin:copy-dependencies (compile+runtime scope)
for aar in "$T"/aars/main/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  # classes.jar (+ libs/*.jar) -> target/classes, so javac/kotlinc/surefire see them
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs are built for aapt2; make their values/*.xml digestible by aapt (v1) + API-29 framework-res:
    #  <id name=x/>                       -> <item type="id" name=x/>   (aapt2-only shorthand)
    #  <attr format=.. name="android:x"/> -> <attr name="android:x"/>  (aapt1: "already defined")
    #  android:lStar (API 31, not in framework-res 29) -> local attr android_lStar, which keeps the
    #  R.styleable.ColorStateListItem_android_lStar field that core's code reads.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  # every AAR whose code uses its own R class needs that R generated (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# test-scope AARs (androidx.test:monitor, espresso-idling-resource from Robolectric) -> target/test-classes
for aar in "$T"/aars/test/*.aar; do
  mkdir -p "$T/test-classes"; unzip -p "$aar" classes.jar > "$T/aars/tmp.jar"
  unzip -qo "$T/aars/tmp.jar" -d "$T/test-classes"; rm "$T/aars/tmp.jar"
done

# R.java for the app and every library package + binary resources apk (with assets) for Robolectric
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

# Robolectric's build-system hook (read from the test class path)
T_ABS=$(cd "$T" && pwd)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T_ABS/resources.ap_
android_custom_package=com.renvetro.kdi02
PROPS
