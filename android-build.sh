#!/bin/bash
# Run by Maven (pom.xml) before compiling: puts the classes of the AARs and jars in target/libs on
# the class path, compiles their resources with the app's through Debian's aapt into R classes and
# target/resources.apk, points Robolectric at that, and takes Expo's Record and Field from npm.
set -e
t=target
mkdir -p $t/aar $t/classes $t/gen $t/test-classes/com/android/tools
res=()
packages=
for f in $t/libs/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $t/classes; continue; fi
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # This aapt knows neither aapt2's <id/> tag nor the API 31 attribute android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/;
    s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
  res+=(-S "$d/res")
  packages+=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2):
done
# API 34's foreground service types are unknown to this aapt; Robolectric reads the real manifest.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "${packages%:}" -M $t/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=online.dalvara.mobile
EOF
if [ ! -d $t/expo ]; then
  (cd $t && npm pack -q expo-modules-core@55.0.11 > /dev/null)
  mkdir -p $t/expo
  tar xzf $t/expo-modules-core-55.0.11.tgz -C $t/expo --strip-components=5 \
    package/android/src/main/java/expo/modules/kotlin/records/{Record,Field}.kt
fi
