#!/usr/bin/env bash
# Does what the Android Gradle plugin would, for a Maven build without the Android SDK:
# - unpacks each AAR's classes (classes.jar, libs/*.jar) into the output folders, main AARs into
#   target/classes and the test-only ones into target/test-classes, where the compilers and the
#   tests find them;
# - links the app's and the libraries' resources with Debian's aapt against its framework-res.apk
#   into target/android/resources.apk, with the libraries' R classes (the app's own R.java is given);
# - writes the test_config.properties that tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/lib" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack_classes() { # aar, destination folder
  local tmp=$work/tmp
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -qq -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qq -o "$jar" -d "$2" || [[ $? == 11 ]]; fi
  done
}

extra=(); res=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$target/classes"
  unzip -qq -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$work/lib/$name" || [[ $? == 11 ]]
  if [[ -d $work/lib/$name/res ]]; then
    # Two library forms that this aapt rejects: the API 31 attribute android:lStar and the
    # <id name="x"/> shorthand.
    find "$work/lib/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$work/lib/$name/res")
  fi
  if [[ -s $work/lib/$name/R.txt ]]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/lib/$name/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [[ -f $target/aars/main/$(basename "$aar") ]] || unpack_classes "$aar" "$target/test-classes"
done

pkgs=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$work/resources.apk"
# The given R.java stays the app's R; public.xml keeps its ids.
rm -f "$target/generated-sources/r/ru/ixnonia/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=ru.ixnonia.app
EOF
