#!/usr/bin/env bash
# Run by the build (pom.xml, antrun): unpacks the AARs that Maven copied to target/aar-files,
# puts their classes into the build (test ones into the test classes) and links the app's
# resources with those of every AAR through Debian's aapt: R for the app and each library
# package with resources, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for a in "$t"/aar-files/"$kind"/*.aar; do
    d=$t/aars/$(basename "$a" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
    [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/app-resources.ap_"
