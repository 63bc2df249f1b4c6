#!/usr/bin/env bash
# Android build step, run by Maven before compiling: unpacks the AARs that Maven copied into
# target/aar/<scope>, puts their classes on the class paths, and links the app's resources with Debian's aapt,
# which writes R (the app's and each AAR's) and the resource package that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for file in "$aar"/*/*.aar; do
    rm -rf "${file%.aar}" && mkdir -p "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
done
for jar in "$aar"/compile/*/classes.jar; do (cd "$target/classes" && jar xf "$jar"); done
for jar in "$aar"/test/*/classes.jar; do (cd "$target/test-classes" && jar xf "$jar"); done

res=()
packages=()
for dir in "$aar"/compile/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalnodor.megapos
PROPS
