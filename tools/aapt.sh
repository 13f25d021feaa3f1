#!/usr/bin/env bash
# Unpacks the AAR libraries, puts their classes on the compile path and runs Debian's aapt over
# the app's, the stand-ins' and the libraries' resources: writes R and resources.ap_.
set -euo pipefail
out="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$out/classes" "$out/generated-sources/r"
res=(); pkgs=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
            | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
app=(-S "$base/src/main/res")
[ -d "$base/stubs/src/main/res" ] && app+=(-S "$base/stubs/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${app[@]}" "${res[@]}" \
    "${assets[@]}" -I "$framework" --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
