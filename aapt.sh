#!/usr/bin/env bash
# Run by Maven at validate: unpacks each resolved AAR (listed in target/deps.properties), puts its
# classes in target/classes, links all resources into target/app.apk and compiles the R classes.
set -euo pipefail
rm -rf target/aar target/gen
mkdir -p target/aar target/classes target/gen
res=() pkgs=()
for aar in $(grep -oP '=\K.*\.aar$' target/deps.properties | sort -u); do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(grep -oP 'package="\K[^"]+' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk
javac -d target/classes $(find target/gen -name '*.java')
