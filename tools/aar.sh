#!/bin/sh
# Called by maven-antrun-plugin (generate-sources). Unpacks the AARs/apklibs that maven-dependency-plugin
# copied to target/aar/files-{main,test}/ into target/aar/{main,test}/<groupId.artifactId>/, copies apklib
# sources to target/generated-sources/apklib/, then compiles src/main/res plus every library's res/ with
# Debian's aapt into R.java files (manifest package, the extra app packages given, every library package)
# and into target/aar/resources.ap_ (read by Robolectric through test_config.properties).
# usage: sh tools/aar.sh <basedir> <builddir> <jar tool> [extra:app:packages]
set -eu
base=$1; out=$2; jar=$3; extra=${4:-}
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$fw" ]; then
  echo "aar.sh: needs Debian's aapt and $fw: apt-get install aapt android-framework-res" >&2; exit 1
fi
rm -rf "$out/generated-sources/r" "$out/generated-sources/apklib"
mkdir -p "$out/generated-sources/r" "$out/generated-sources/apklib"
for scope in main test; do
  rm -rf "$out/aar/$scope"; mkdir -p "$out/aar/$scope"
  for f in "$out/aar/files-$scope"/*.aar "$out/aar/files-$scope"/*.apklib; do
    [ -f "$f" ] || continue
    d="$out/aar/$scope/$(basename "${f%.*}")"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$f")
    if [ "${f##*.}" = apklib ] && [ -d "$d/src" ]; then cp -R "$d/src/." "$out/generated-sources/apklib/"; fi
  done
done
set -- -S "$base/src/main/res"            # first -S wins: app resources override library ones
pkgs=$extra
for d in "$out"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  set -- "$@" -S "$d/res"
  pkgs="${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
if [ -d "$base/src/main/assets" ]; then set -- "$@" -A "$base/src/main/assets"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -J "$out/generated-sources/r" -F "$out/aar/resources.ap_" \
  ${pkgs:+--extra-packages "$pkgs"} "$@"
