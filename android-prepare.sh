#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of every AAR on the class path (Maven
# cannot) and has Debian's aapt build R and the resources apk that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack AAR $1 into $2/<name>, its classes (and libs/*.jar) into $3
unpack() {
  local dir="$2/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$3" && rm -rf "$3/META-INF"
  done
  return 0
}

res=(-S "$base/src/main/res")
packages=com.dalvatra.lib.util:com.dalvatra.lib.net:com.dalvatra.lib.update:com.dalvatra.lib.service
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/aar/unpacked" "$target/classes"
  dir="$target/aar/unpacked/$(basename "$aar" .aar)"
  # some AARs keep their resource folders at the top instead of under res/
  if [ ! -d "$dir/res" ] && [ -d "$dir/values" ]; then
    mkdir "$dir/res" && mv "$dir"/{anim,color,drawable,layout,mipmap,values,xml}* "$dir/res/" 2>/dev/null || true
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/aar/unpacked-test" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"
