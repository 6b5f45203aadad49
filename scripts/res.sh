#!/bin/bash
# Makes R for the app and for every library package: unpacks res/ and the manifest of every AAR
# that pom.xml names, then runs Debian's aapt over the app's res/ and theirs.
set -e
cd "$(dirname "$0")/.."
repo=${M2_REPO:-$HOME/.m2/repository}
t=${1:-target}
rm -rf $t/aar-res $t/generated-sources/r; mkdir -p $t/aar-res $t/generated-sources/r
pk=""; sargs=""
for line in $(tr -d ' \n' < pom.xml | grep -oE '<groupId>[^<]+</groupId><artifactId>[^<]+</artifactId><version>[^<$]+</version>' | sed -E 's#<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>#\1:\2:\3#'); do
  IFS=: read g a v <<<"$line"
  f=$repo/${g//.//}/$a/$v/$a-$v.aar
  [ -f "$f" ] || continue
  d=$t/aar-res/$g.$a; mkdir -p $d; unzip -q -o $f 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [[ ":$pk:" == *":$p:"* ]] || pk="$pk:$p"
  [ -d $d/res ] && [[ $sargs != *" $d/res"* ]] && sargs="$sargs -S $d/res"
done
python3 scripts/fixres.py $t
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $sargs --extra-packages ${pk#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
