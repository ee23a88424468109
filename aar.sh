# Run by Maven at generate-sources. For every AAR listed in target/aars.txt: its classes go into
# target/classes, its res/ is linked by aapt with the app's res. R.java of the app and of each AAR
# package is generated into target/r, a source root, so a change in R recompiles its users; Robolectric finds the linked resources through
# com/android/tools/test_config.properties.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/r"; mkdir -p "$T/aar" "$T/r" "$T/classes/com/android/tools"
res= pkgs= n=0
for f in $(tr : ' ' < "$T/aars.txt"); do
  n=$((n+1)); a=$T/aar/$n; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$T/classes"
  if [ -d "$a/res" ]; then
    res="$res -S $a/res"
    find "$a/res" -path '*/values*' -name '*.xml' | xargs -r sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'  -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g'
    find "$a/res" -name '*.xml' ! -path '*/values*' | xargs -r sed -i 's#"@id/#"@+id/#g'
  fi
  [ -s "$a/R.txt" ] && pkgs="$pkgs:$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$a/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" \
  ${pkgs:+--extra-packages ${pkgs#:}}
cat > "$T/classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.privilia.garberel
END
