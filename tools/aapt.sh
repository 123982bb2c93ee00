#!/usr/bin/env bash
# Builds the resource apk with Debian's aapt and unpacks the AAR dependencies:
# each AAR's classes.jar goes into target/classes, its res/ is linked so that its R class exists.
# The app's R (src/main/java/xyz/briberel/weiwei/R.java) and the committed androidx R classes are kept,
# so aapt's copies of them are removed; res/values/public.xml pins the app's ids to R.java's values.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"; mkdir -p "$target/aar" "$gen" "$target/classes"
res_args=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$target/aar/$name
  mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  # lifecycle-runtime's R is committed and aapt cannot read its res
  case "$pkg" in androidx.lifecycle.runtime) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/xyz/briberel/weiwei/R.java" "$gen/androidx/recyclerview/R.java"
