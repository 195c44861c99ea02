#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the class paths, their
# res/ and assets/ into the resource apk) and runs Debian's aapt to make R.java and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aars/x
res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
packages=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -e "$T/aars/main/$name.aar" ] && continue; dest=$T/test-classes ;;
        *) dest=$T/classes ;;
    esac
    x=$T/aars/x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && { unzip -q -o "$x/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
    fi
    [ "$dest" = $T/classes ] || continue
    [ -d "$x/res" ] && res+=(-S "$x/res")
    [ -d "$x/assets" ] && assets+=(-A "$x/assets")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telleto.vivid
EOF
