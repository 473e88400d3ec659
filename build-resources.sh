#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after the AARs are copied to target/aar. Unpacks each AAR:
# its classes go to target/classes, its resources are compiled with the app's by Debian's aapt into
# target/resources.apk (which Robolectric loads), and the library R classes are generated into
# target/generated-sources/aapt. The committed R.java stays the app's only R class.
set -euo pipefail

gen=target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen" target/classes

res_args=()
packages=()
for aar in target/aar/*.aar; do
    out="${aar%.aar}"
    rm -rf "$out"
    unzip -q -o "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
        unzip -q -o "$out/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$out/res" ]; then
        # aapt 1 refuses <id name="x"/> in values; <item type="id" name="x"/> is the same resource.
        find "$out/res" -path '*/values*/*.xml' \
            -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res_args+=(-S "$out/res")
    fi
    if [ -s "$out/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.apk -J "$gen" --extra-packages "$extra"

# res/values/public.xml fixes the app's ids to those of the committed R.java.
rm "$gen/br/com/belmefen/voice/R.java"
