#!/usr/bin/env bash
# Unpacks every AAR that maven-dependency-plugin copied to $1/$2 into $1/aars/<name>/ and merges the
# classes of all its AARs and jars into $1/$3, one jar for the app module's class path.
set -euo pipefail
target=$1 libs=$2 out=$3
[ "$libs" = libs ] && rm -rf "$target/aars"
rm -rf "$target/merged" && mkdir -p "$target/aars" "$target/merged"
for lib in "$target/$libs"/*; do
  case "$lib" in
    *.aar)
      dir="$target/aars/$(basename "$lib" .aar)"
      mkdir -p "$dir" && (cd "$dir" && unzip -qo "$lib")
      # Debian's aapt (Android 10) reads no <id> tag, no format on an android: attribute and no android:lStar (API 31).
      [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' -e '/<attr name="android:lStar"\/>/d' {} +
      [ -f "$dir/classes.jar" ] && (cd "$target/merged" && unzip -qo "$dir/classes.jar")
      for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/merged" && unzip -qo "$jar"); done ;;
    */nativeruntime-dist-compat-*.jar) (cd "$target/merged" && unzip -qo "$lib" 'native/linux/aarch64/*') ;;
    *.jar) (cd "$target/merged" && unzip -qo "$lib") ;;
  esac
done
# Kotlin finds top-level functions (androidx.core.net.toUri, ...) through the .kotlin_module files: they stay.
find "$target/merged/META-INF" -type f ! -name '*.kotlin_module' -delete
(cd "$target/merged" && jar cf "$target/$out" .)
