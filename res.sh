# Unpacks the AARs, links res/ with aapt and makes R for the app and each AAR.
set -e
cd target
S= P=
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  mkdir -p $d classes
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
mkdir -p gen test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $(realpath ../src/main/AndroidManifest.xml res.ap_) \
  >test-classes/com/android/tools/test_config.properties
