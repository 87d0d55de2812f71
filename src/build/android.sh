#!/usr/bin/env bash
# Build step for the Android side: unpacks the AARs that Maven copied, merges their classes into
# target/classes, fetches Capacitor's Android library from npm, and runs Debian's aapt to make the
# R classes of the library packages and the resource package that Robolectric loads.
# Usage: android.sh <target dir> <android-all-14 jar for aapt -I>
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
cd "$target"
mkdir -p classes generated-sources/r aar

if [ ! -d capacitor/package ]; then
  rm -rf capacitor && mkdir -p capacitor
  (cd capacitor && npm pack --silent @capacitor/android@7.6.10 >/dev/null && tar xzf capacitor-android-*.tgz)
fi

# com.tordato.helpdesk.support: the helpdesk's R (its FileProvider's paths, the chat font).
res=() packages=(com.getcapacitor.android com.tordato.helpdesk.support)
for file in aar-files/*.aar; do
  name=$(basename "$file" .aar) dir=aar/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$file" -d "$dir"
    # Debian's aapt rejects <id name="x"/> in values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d classes -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds top-level functions (Compose's) through the libraries' module files.
    [ -f "$jar" ] && unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d classes 2>/dev/null || true
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then packages+=("$package"); fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S capacitor/package/capacitor/src/main/res "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
# The app's own R (src/main/java) and coordinatorlayout's are shipped with the sources.
rm -f generated-sources/r/com/belvalor/pcmonitor/R.java generated-sources/r/androidx/coordinatorlayout/R.java
