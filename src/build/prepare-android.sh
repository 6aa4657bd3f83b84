#!/usr/bin/env bash
# Puts the androidx AARs and jars that Maven copied into target/deps onto the class paths, and
# packages src/main/res with the libraries' resources through Debian's aapt (R classes included).
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/aar

# Unpacks each AAR into target/aar/<name>, then its jars and every plain jar into the classes folder.
unpack() {
  mkdir -p "$2"
  for f in "$1"/*; do
    case "$f" in
      *.aar)
        d=$t/aar/$(basename "$f" .aar)
        rm -rf "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          if [ -f "$j" ]; then unzip -qo "$j" -d "$2" || [ $? = 11 ]; fi
        done ;;
      *.jar) unzip -qo "$f" -d "$2" || [ $? = 11 ] ;;
    esac
  done
}
if [ ! -f $t/aar/.done ]; then
  unpack $t/deps/main $t/classes
  unpack $t/deps/test $t/test-classes
  touch $t/aar/.done
fi

res=()
packages=()
for f in $t/deps/main/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
  # aapt 1 does not know the <id name="x"/> shorthand.
  grep -rlE '<id name="[^"]+" */>' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' || true
  res+=(-S "$d/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $t/deps/android-all-14.jar \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/koolkamera.ap_
# The app's own R.java is the hand-written one in src/main/java.
rm $t/generated-sources/r/com/renvelia/koolkamera/R.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/koolkamera.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renvelia.koolkamera
PROPERTIES
