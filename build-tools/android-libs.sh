#!/usr/bin/env bash
# Puts the Android libraries of android-libs.txt where Maven's Kotlin, Java and Surefire runs see
# them: their POMs do not resolve under Maven, so each artifact is fetched flat, each AAR's classes
# are unzipped into the class output (test-only ones into the test output), and Debian's aapt links
# the app's and the AARs' resources into target/resources.ap_ and the libraries' R classes.
# Run by pom.xml in generate-sources; does nothing while the list, the manifest and res/ are older than
# target/android-libs.done.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
list=build-tools/android-libs.txt
t=target/android-libs
[ -f target/android-libs.done ] && [ -z "$(find $list src/main/res src/main/AndroidManifest.xml -newer target/android-libs.done)" ] && exit 0
rm -rf $t target/generated-sources/aapt && mkdir -p $t/dl target/classes target/test-classes target/generated-sources/aapt

{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while read -r coords scope; do
    IFS=: read -r g a v type cls <<<"$coords"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>${cls:+<classifier>$cls</classifier>}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < $list
  echo '</dependencies></project>'
} > $t/pom.xml
mvn -B -q -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory="$base/$t/dl"

# unzip's 1 and 11 only warn (an empty jar, an exclusion that matched nothing).
unz() { local r=0; unzip -qqo "$@" >/dev/null 2>&1 || r=$?; [ $r = 0 ] || [ $r = 1 ] || [ $r = 11 ]; }
skip=(-x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')
res=() pkgs=()
while read -r coords scope; do
  IFS=: read -r g a v type cls <<<"$coords"
  f=$t/dl/$g.$a-$v${cls:+-$cls}.$type
  out=target/classes; [ "$scope" = test ] && out=target/test-classes
  if [ "$type" = jar ]; then unz "$f" "${skip[@]}" -d $out; continue; fi
  d=$t/aar/$g.$a; mkdir -p $d && unz "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unz "$j" "${skip[@]}" -d $out; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    rm -rf $d/res/values-v31
    # aapt v1 reads neither <id name=.../> nor androidx.core's android:lStar attribute.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name=#<item type="id" name=#g; /<attr name="android:lStar"/d' {} +
    res+=(-S $d/res)
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done < $list

aapt package -f -m -J target/generated-sources/aapt -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# The app's own R is the committed src/main/java/com/app/iptvpro/R.java.
rm -rf target/generated-sources/aapt/com/app/iptvpro

mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.app.iptvpro\n' \
  "$base/src/main/AndroidManifest.xml" "$base/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
touch target/android-libs.done
