#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched into target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for the test ones), compiles the app's and the
# libraries' resources with Debian's aapt into target/app.apk, writes the libraries' R classes
# and hands the apk to Robolectric through com/android/tools/test_config.properties.
set -euo pipefail
cd target
rm -rf aar/unpacked generated-sources/r && mkdir -p aar/unpacked classes test-classes/com/android/tools generated-sources/r
resources=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    case $aar in aar/main/*) out=classes ;; *) out=test-classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$out"
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # What Debian's aapt (Android 10) does not take in these libraries' resources
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    resources+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package "${packages[0]}" --extra-packages "$extra" -m -J generated-sources/r -F app.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.apk
android_custom_package=com.cyvotec.app
PROPERTIES
