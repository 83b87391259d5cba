#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes into target/classes, res/ for aapt) and has
# Debian's aapt make R for the app and each library, and the resource package Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=(-S "$root/src/main/res")
pkgs=()
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
if [ -n "${R_OUT:-}" ]; then  # R alone, into another folder (build/compile-all.sh)
  exec aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R_OUT" --extra-packages "$extra"
fi
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorlavo.crystobol
PROPS
