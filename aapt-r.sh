#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path
# (Robolectric's androidx.test ones on the test class path) and makes R and the resource apk with Debian's aapt.
# Arguments: aar-dir r-dir resource-apk framework-res.apk classes-dir test-classes-dir
set -euo pipefail
aars=$1 rdir=$2 apk=$3 framework=$4 classes=$5 testclasses=$6
cd "$(dirname "$0")"
rm -rf "$aars/unpacked"
mkdir -p "$rdir" "$classes" "$testclasses"
res="" pkgs=""
for f in $(find "$aars/files" -name '*.aar' | sort); do
  rel=${f#"$aars/files/"}
  d="$aars/unpacked/${rel%.aar}"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  case $rel in androidx/test/*) unzip -qo "$d/classes.jar" -d "$testclasses" -x 'META-INF/*'; continue ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I "$framework" --extra-packages "$pkgs" -F "$apk"
