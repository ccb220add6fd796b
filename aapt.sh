#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path (test-only ones in target/test-classes), makes R for the
# app and every library package with Debian's aapt, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" && mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
res=() pkgs=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ $kind = main ]; then
      [ -d "$x/res" ] && res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=it.motive.inverterneo
EOF
