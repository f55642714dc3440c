#!/usr/bin/env bash
# Build step run by Maven (generate-sources): stages the sources that are in the build, unpacks the
# AARs onto the class path and makes R and the resource apk with Debian's aapt.
# Usage: prepare.sh <basedir> <excluded source paths, relative to src/main/java or stubs>...
set -euo pipefail
base=$1; shift
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java and stubs/, less the files left out of the build.
rm -rf "$t/src" && mkdir -p "$t/src"
cp -r "$base/src/main/java/." "$t/src/"
[ -d "$base/stubs" ] && cp -r "$base/stubs/." "$t/src/"
for f in "$@"; do rm -f "$t/src/$f"; done
find "$t/src" -name '*.md' -delete

# 2. AARs: classes on the class path, res rewritten for aapt 10.
mkdir -p "$t/classes" "$t/aar-x"
ress=() pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); x=$t/aar-x/$name
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; done
    if [ -d "$x/res" ]; then
      rm -rf "$x"/res/*-v3[1-9] "$x"/res/*-v[4-9][0-9]
      find "$x/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
         s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
         s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
         s/<dimen name="([^"]*)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
         s/\s*<attr name="android:lStar"\s*\/>//g' {} +
      find "$x/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$x/.done"
  fi
  [ -d "$x/res" ] && ress+=(-S "$x/res")
  pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$x/AndroidManifest.xml")
  p=${pkg//.//}
  if [ -f "$x/classes.jar" ]; then
    grep -aq "$p/R\\$" <(unzip -p "$x/classes.jar") && pkgs+=("$pkg")
  fi
done

# 3. R for the app and each library package; the resource apk Robolectric loads.
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -A "$base/src/main/assets" -S "$base/src/main/res" "${ress[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
