#!/bin/sh
# Run by the pom: the AndroidX libraries' classes, R and apk.
set -e
mkdir -p target/aar target/r
cd target
java -jar $1/org/apache/ivy/ivy/2.6.0/ivy-2.6.0.jar -ivy ../ivy.xml -retrieve 'lib/[artifact]-[revision].[ext]'
for f in lib/*; do
  case $f in *.jar) unzip -qo $f -d classes; continue;; esac
  d=aar/${f##*/}; unzip -qo $f -d $d; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -d classes $(find r -name '*.java')
