#!/bin/bash
# Build step (generate-sources): unpacks the Android libraries' AARs, copied to target/aars by
# maven-dependency-plugin, so that kotlinc, javac and surefire see their classes, and runs Debian's
# aapt over the app's and the libraries' resources, giving R (target/generated-sources/aapt) and
# target/resources.ap_, which Robolectric loads. Needs: apt-get install aapt android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar-x generated-sources/aapt
mkdir -p aar-x classes test-classes generated-sources/aapt
res=() packages=()
for aar in aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar-x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Libraries the app uses go to target/classes, the test-only ones (Robolectric's) to test-classes.
  out=test-classes
  [ -f "aars/main/$name.aar" ] && out=classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ "$out" = classes ] && [ -d "$dir/res" ] || continue
  # aapt v1 (Android 10) rejects parts of newer resources: rewrite this unpacked copy.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
    s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
  ' {} +
  macros=$(find "$dir/res" -path '*/values*' -name '*.xml' -exec cat {} + | perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
  if [ -n "$macros" ]; then
    MACROS="$macros" find "$dir/res" -name '*.xml' -exec perl -0pi -e '
      BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
      s/<macro name="[^"]+">[^<]*<\/macro>//g;
      s{\@macro/([\w.]+)}{$m{$1}}g;
    ' {} +
  fi
  find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{\@id/}{\@+id/}g' {} +
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
