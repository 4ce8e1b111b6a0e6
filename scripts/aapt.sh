#!/usr/bin/env bash
# Makes R for every package the code imports, and the resource APK Robolectric reads, with
# Debian's aapt from src/main/res and the res/ of each AAR that scripts/setup.sh unpacked.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p "$out/generated-sources/r"
res=()
for d in target/aar/*/res; do res+=(-S "$d"); done
pkgs=ir.ac.zaldato.epubreader:ir.misalia.tools:com.github.barteksc.pdfviewer
for d in target/aar/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# the AARs' assets go into the APK too, as an Android build merges them (pdfbox-android reads its own)
for d in target/aar/*/assets; do [ -d "$d" ] && assets+=(-A "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
