#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar/{main,test}) onto the class paths, then makes R
# and the resource apk with Debian's aapt. Usage: android-res.sh <build dir> <local Maven repo>
set -euo pipefail
out=$1
repo=$2
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
x=$out/aar-x

# 1. Each AAR unpacked once; its classes.jar and libs/*.jar go into classes (main) or test-classes.
for scope in main test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    mkdir -p "$dest" "$x/$scope"
    find "$out/aar/$scope" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        d=$x/$scope/$(basename "$aar" .aar)
        [ -f "$d/.done" ] && [ -d "$dest/META-INF" ] && continue
        rm -rf "$d" && mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
                'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class' 2> /dev/null \
                || [ $? -eq 11 ]
        done
        # aapt v1 reads no aapt2 <id name="x"/> in values files.
        if [ -d "$d/res" ]; then
            { grep -rl '<id name=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        fi
        touch "$d/.done"
    done
done

# 2. Framework attributes newer than framework-res.apk (API 29), as a package "android" of their own.
attrs=$out/attrs35
if [ ! -f "$attrs/attrs35.apk" ]; then
    jar=$(find "$repo/org/robolectric/android-all" -name 'android-all-15-robolectric-14663667-2.jar' | head -n 1)
    mkdir -p "$attrs/res/values"
    javap -constants -cp "$jar" 'android.R$attr' \
        | sed -n -E 's/.*public static final int ([A-Za-z0-9_]+) = ([0-9]+);.*/\1 \2/p' \
        | grep -v -w -F -f <(aapt dump resources "$fw" | sed -n -E 's/.*:\^?attr(-private)?\/([A-Za-z0-9_]+).*/\2/p') \
        | awk '$2 >= 16844295 { printf "    <attr name=\"%s\"/>\n    <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2 }' \
        > "$attrs/list.txt"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$attrs/list.txt"; echo '</resources>'; } \
        > "$attrs/res/values/attrs.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
    aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -I "$fw" -F "$attrs/attrs35.apk"
fi

# 3. R for the app and every AAR package with resources, and the resource apk for Robolectric.
resargs=()
packages=()
for d in "$x"/main/*/; do
    [ -d "$d/res" ] && resargs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resargs[@]}" -I "$fw" -I "$attrs/attrs35.apk" -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> "$out/aapt.log" \
    || { cat "$out/aapt.log"; exit 1; }

# 4. Where Robolectric finds the manifest and the resources.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=app.obvaro.android
PROPS
