#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs in target/aar (classes into target/classes),
# links the app's, Capacitor's and the AARs' res and assets with Debian's aapt into
# target/res.apk, and generates the libraries' R classes in target/r (the app's R.java stays).
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/r target/aars
mkdir -p target/r target/classes target/aars
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=target/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  # aapt v1 knows neither android:lStar (API 31) nor <id name=...>.
  [ -f $d/res/values/values.xml ] && sed -i -e '/<attr name="android:lStar"/d' \
    -e 's/<id name=/<item type="id" name=/g' $d/res/values/values.xml
  res+=(-S $d/res)
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets -A $cap/assets -J target/r -F target/res.apk
rm target/r/ee/telraren/telraren/R.java
# androidx.core then reads android:lStar at the index of its own lStar.
sed -i 's/^\(.*int \)ColorStateListItem_lStar\(.*\)$/&\n\1ColorStateListItem_android_lStar\2/' \
  target/r/androidx/core/R.java
