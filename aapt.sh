#!/usr/bin/env bash
# Run by Maven (process-resources): unpacks the AARs that Maven copied to target/aar, puts their classes on the
# main or test class path, and links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, with the R classes the library code reads. Robolectric finds it all through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == */aar/test/* ]] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d "$out"
    if [ -d "$d/res" ] && [ "$out" = "$t/classes" ]; then
        # aapt v1 does not read <id name="x"/>.
        find "$d/res/values" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mivaza.rush\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
