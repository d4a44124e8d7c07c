#!/bin/bash
# Unpacks the AAR libraries, puts their classes where the compilers look first (target/classes),
# and makes R classes and the resource table (for Robolectric) from src/main/res and the libraries' res.
set -e
t=target; libs=""; pkgs=""
mkdir -p $t/classes $t/aar
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=".."/> short form
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    libs="$libs -S $d/res"
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $libs \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "com.bralevio.rc.games$pkgs" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bralevio.v2.rc
P
