#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes go
# to target/classes or target/test-classes, and aapt makes one R class for the app and for each
# library package from the app's and the AARs' resources (target/generated-sources/r), and the
# resource table that Robolectric reads (target/resources.ap_).
# Usage: build/aars.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
res_args=()
packages=()
for scope in main test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    for aar in target/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aars/$scope/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 10 takes only the long form of an id item.
            [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
