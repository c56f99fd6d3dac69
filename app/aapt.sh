#!/usr/bin/env bash
# Compiles src/main/res with the AARs' resources: writes R for the app, the gallery, billing and each AAR
# package into $2, the compiled resources into $3 and Robolectric's test_config.properties into $4.
set -euo pipefail
root=$1 gen=$2 apk=$3 config=$4
aars=$root/aars/target/aars
manifest=$root/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
args=() packages=com.cydelor.gallery:com.android.library.common.billinglib
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
mkdir -p "$gen" "$(dirname "$config")"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$packages" -I "$framework" -F "$apk"
cat > "$config" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.deepfake.facemagic
PROPS
