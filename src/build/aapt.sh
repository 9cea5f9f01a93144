#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/{compile,runtime,test}/
# into what javac and Robolectric need. Run by exec-maven-plugin at generate-sources:
#   bash src/build/aapt.sh TARGET_DIR SRC_MAIN_DIR
# Needs: Debian's aapt and android-framework-res, unzip.
set -euo pipefail
T=$1 M=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
A=$T/aar

# 1. Unpack each AAR into its own folder; put its classes on the class path by
#    unzipping classes.jar (and libs/*.jar) into target/classes or target/test-classes.
for aar in "$A"/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
done

# 2. Library resources (compile and runtime scope only; alphabetical order).
res=() libs=()
for d in "$A"/compile/*/ "$A"/runtime/*/; do
  d=${d%/}; libs+=("$d")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
done
# aapt (v1, Android 10) predates some aapt2-only syntax and attributes that AARs use:
#  <id name=".."/>                 -> <item type="id" name=".."/>
#  <attr format=".." name="android:x"/> (redeclared framework attr) -> drop the format
#  android:lStar (API 31, not in framework-res 29) -> a local attr "android_lStar", so that
#    R.styleable.ColorStateListItem_android_lStar, which androidx.core reads, still exists
#  "@id/x" used before "@+id/x" in the same layout -> "@+id/x"
if [ ${#res[@]} -gt 0 ]; then
  find "$A"/compile "$A"/runtime -path '*/res/values*/*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  find "$A"/compile "$A"/runtime -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
fi

# 3. Compile the merged resource table. App resources come first and win; res/values/public.xml
#    pins ids. -J writes the app's R.java (all symbols), --output-text-symbols target/R.txt.
R=$T/generated-sources/r
rm -rf "$R"; mkdir -p "$R"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$M/AndroidManifest.xml" -S "$M/res" "${res[@]}" \
  -I "$FRAMEWORK" -J "$R" --output-text-symbols "$T" -F "$T/resources.ap_"
#    Each library's R class: its own names (its R.txt), the merged table's values.
for d in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ]; then
    mkdir -p "$R/${pkg//.//}"
    awk -v pkg="$pkg" -f "$(dirname "$0")/lib-r.awk" "$T/R.txt" "$d/R.txt" > "$R/${pkg//.//}/R.java"
  fi
done

# 4. Tell Robolectric (binary resources mode) where the compiled resources are.
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M/AndroidManifest.xml" | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(cd "$M" && pwd)/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$pkg
EOF
