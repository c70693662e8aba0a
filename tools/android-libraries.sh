#!/usr/bin/env bash
# Unpacks the libraries that Maven copied to <target>/libs: their classes go into <target>/classes,
# where the Kotlin compiler and the tests see them. Then aapt compiles the app's resources with
# the libraries' into <target>/resources.ap_ and writes R classes for every package, and the
# test configuration tells Robolectric where the manifest and the resources are.
set -euo pipefail
target=$1
root=$PWD
cd "$target"
rm -rf aar
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
packages=()
resources=()
for lib in libs/*; do
  name=$(basename "${lib%.*}")
  case $lib in
    *.jar) unzip -qo "$lib" -d classes ;;
    *.aar)
      unzip -qo "$lib" -d "aar/$name"
      for jar in "aar/$name/classes.jar" "aar/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
      done
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")")
      if [ -d "aar/$name/res" ]; then
        # aapt 10 rejects <id name="x"/> and the API 31 attribute android:lStar.
        find "aar/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
          -e '/<attr name="android:lStar"/d' {} +
        resources+=(-S "aar/$name/res")
      fi ;;
  esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ --extra-packages "$extra"
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.solrevo.app
EOF
