#!/usr/bin/env bash
# Run by Maven in generate-sources. Unzips each AAR of target/aar-files into target/aars/<aar>/
# and its jars into target/classes, runs aapt (R.java into target/generated-sources/r, resources
# and manifest into target/resources.ap_ for Robolectric), and makes the TLS key of the school
# server replacement (stubs/) once.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "need: apt-get install -y unzip" >&2; exit 1; }
GEN=target/generated-sources/r
rm -rf target/aars "$GEN"; mkdir -p target/aars target/classes "$GEN"
for aar in target/aar-files/*.aar; do
  d=target/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d target/classes
  done
done
# aapt (v1) does not know aapt2's <id name="x"/> short form in values files
find target/aars -path '*/res/values*' -name '*.xml' -exec grep -l '<id ' {} + 2>/dev/null \
  | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
res_args=(-S src/main/res)   # the app's resources come first and win
pkgs=()
for d in target/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F target/resources.ap_
[ -f target/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -dname CN=school.example \
  -ext SAN=dns:school.example,dns:portal.example,ip:192.168.42.234 -validity 3650 -storetype PKCS12 \
  -keystore target/stub.p12 -storepass changeit 2>/dev/null
