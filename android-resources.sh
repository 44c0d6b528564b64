#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml): puts the classes of every AAR on the class
# path, links the app's and the AARs' resources with Debian's aapt into R.java and a resource apk,
# and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of copied AARs, $2: classes folder they join
  mkdir -p "$2"
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir="$T/aars/unpacked/$(basename "$aar" .aar)"
    [ -e "$2/.unpacked-$(basename "$aar")" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$1" > "$dir/.scope"
    touch "$2/.unpacked-$(basename "$aar")"
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# aapt 10 does not read two things that newer AARs hold: <id name="x"/> and android:lStar.
res_args=() packages=()
rm -rf "$T/aar-res"
for dir in "$T"/aars/unpacked/*/; do
  [ "$(cat "$dir/.scope")" = main ] || continue
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    mkdir -p "$T/aar-res/$name"
    cp -r "$dir/res" "$T/aar-res/$name/"
    find "$T/aar-res/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
    res_args+=(-S "$T/aar-res/$name/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools" src/main/assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.cytabex.app
PROPS
