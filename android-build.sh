#!/usr/bin/env bash
# Android steps Maven can't do (run by maven-antrun-plugin in generate-sources):
# explode the AARs, put their classes on the class path and link the resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/exploded
explode() { # $1 AAR folder, $2 where its classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/exploded/$(basename "$aar" .aar)
    [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$OLDPWD/$aar")
    [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "$OLDPWD/$d/classes.jar" && rm -rf META-INF)
  done
}
explode $t/aars $t/classes
explode $t/test-aars $t/test-classes
res=() pkgs=()
for d in $t/exploded/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.drarimex.photodownloader
PROPS
