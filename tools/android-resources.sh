#!/usr/bin/env bash
# Compiles the app's resources together with those of the Android libraries (AARs) through
# Debian's aapt, writes R for the app and for every library package, puts the libraries' classes
# on the class path and tells Robolectric where the resource apk and the manifest are.
# Called by Maven (pom.xml) with the build directory; Maven copies the AARs to <target>/aar-files.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$target/.." && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars="$target/aars"
fixed="$target/aar-res"
gen="$target/generated-sources/r"
classes="$target/classes"
rm -rf "$fixed" "$gen" "$aars"
mkdir -p "$aars"
for file in "$target"/aar-files/*.aar; do
  unzip -qo "$file" -d "$aars/$(basename "$file" .aar)"
done
mkdir -p "$fixed" "$gen" "$classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
  for jar in "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$fixed/$name"
    # aapt 1 (framework API 29) knows neither <id name=".."/> in values nor API 31 attributes.
    find "$fixed/$name" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    find "$fixed/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)$' -exec rm -rf {} +
    res_args+=(-S "$fixed/$name")
  fi
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.zenbelix\.buyume$' | paste -sd: -)

aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zenbelix.buyume
PROPS
