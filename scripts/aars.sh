#!/usr/bin/env bash
# Runs at generate-sources: unpacks every AAR that Maven copied to target/aars, puts its classes on
# the class path (target/classes; test-only AARs go to target/test-classes), and has Debian's aapt
# make R for the app and for each AAR's package and pack the resources into target/resources.ap_,
# which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/unpacked"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
# AARs that only the tests use (Robolectric's androidx.test): classes only, for the test class path
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    name=$(basename "$aar")
    [ -f "$target/aars/$name" ] && continue
    dir="$target/unpacked/test-$name"
    if [ ! -f "$dir/.done" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" classes.jar -d "$dir"
        unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
        touch "$dir/.done"
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
