#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to TARGET/aar, puts
# their classes on the class path, compiles their resources together with the app's through Debian's
# aapt (v1) into TARGET/resources.ap_, generates the libraries' R classes, and tells Robolectric
# where the resources and the manifest are.
set -euo pipefail
target=$1
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # unpack AAR-DIR CLASSES-DIR [AAR-DIR-TO-SKIP]
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ] && continue
        dir=$aars/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes" "$aars/main"

resources=(-S src/main/res)
packages=()
for aar in "$aars"/main/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    # aapt v1 does not know aapt2's short form of an id declaration.
    find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done

aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${resources[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -m \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
# The app's own R.java is committed; its ids are pinned by res/values/public.xml.
rm -f "$target/generated-sources/r/cz/calvetia/weathergraph/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=cz.calvetia.weathergraph
EOF
