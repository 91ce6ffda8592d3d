#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and surefire
# see them, and runs Debian's aapt to make R (app and AAR packages) and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/res
res_args=() packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")")
  [[ $scope == test && -e $t/aar/main/$name.aar ]] && continue
  out=$t/aar/res/$name
  rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  dest=$t/classes; [[ $scope == test ]] && dest=$t/test-classes
  [[ -f $out/classes.jar ]] && unzip -qo "$out/classes.jar" -d $dest
  if [[ $scope == main && -d $out/res ]]; then
    # aapt v1 rejects <id name="x"/> in values.
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=android.jiangsp.avrepeaterble
PROPS
