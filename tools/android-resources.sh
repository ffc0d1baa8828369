#!/bin/bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied, runs
# Debian's aapt over the app's res/ and theirs to write R.java for the app and every library
# package, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/unpacked

unpack() {  # $1 folder of AARs, $2 where their classes go
    for aar in "$1"/*.aar; do
        # a test AAR that the app already has is linked once
        if [ ! -e "$aar" ] || { [ "$1" != $T/aars ] && [ -e $T/aars/"$(basename "$aar")" ]; }; then continue; fi
        dir=$T/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
        done
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
    dir=$T/unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dorbelio.estacionesdeservicio
PROPS
