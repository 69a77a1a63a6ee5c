#!/usr/bin/env bash
# Build step that Maven has no plugin for (called by pom.xml in generate-sources):
# unzips each AAR's classes into target/classes (test-only AARs into target/test-classes),
# runs aapt over the app's res and every library's res to make R and the resources apk,
# and writes the config through which Robolectric finds them.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar -> its folder under target/aars; classes into $2
  local aar=$1 into=$2 dir="$target/aars/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$into"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$into"; done
  return 0
}

IFS=: read -ra aars < "$target/aars.txt" || true
IFS=: read -ra test_aars < "$target/test-aars.txt" || true
res_args=(); packages=()
for aar in "${aars[@]}"; do
  unpack "$aar" "$target/classes"
  dir="$target/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "${test_aars[@]}"; do
  case ":$(cat "$target/aars.txt"):" in *":$aar:"*) ;; *) unpack "$aar" "$target/test-classes";; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.myapplication1
PROPS
