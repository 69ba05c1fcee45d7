#!/usr/bin/env bash
# Build step run by pom.xml at generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes or target/test-classes), links the app's res and assets with the AARs' res
# through Debian's aapt (R sources and target/app-resources.ap_), and writes Robolectric's test_config.properties.
set -euo pipefail
T=$1; B=$(dirname "$T"); U=$T/aars/unpacked
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$T/generated-sources/r"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$U/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null
    done
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # Forms that aapt v1 rejects: <id name=..>, format= on android: attrs in styleables, @id/ forward refs.
      find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e \
        's/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
      res+=(-S "$d/res")
    fi
  done
done
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app-resources.ap_"
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
P
