#!/usr/bin/env bash
# Dijalankan Maven (generate-sources): isi AAR di target/aar -> kelas ke target/classes,
# resource semua AAR + aplikasi -> target/res.ap_ lewat aapt, kelas R pustaka ke target/classes.
set -e
cd target
rm -rf x gen && mkdir -p x gen classes
S=""; P=""
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# aapt1 tidak mengenal <id name=".."/> dan android:lStar
find x -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J gen -F res.ap_
rm gen/com/valrabex/resipacking/R.java
javac -nowarn -d classes $(find gen -name R.java)
