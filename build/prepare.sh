#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml): explodes the AAR dependencies, makes R with
# Debian's aapt, writes Robolectric's test config and lays out the sources that are compiled
# (src/main/java less the files named in build/left-out.txt, plus stubs/java).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

explode() { # aar-dir classes-dir
  local f name d
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); d=$t/aars/$name
    if [ "$1" != "$t/aar-files" ] && [ -f "$t/aar-files/$name.aar" ]; then continue; fi
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && (cd "$d" && unzip -qqo "$f")
      fix_res "$d/res"
    fi
    if [ -f "$d/classes.jar" ]; then (cd "$2" && unzip -qqo "$d/classes.jar" -x 'META-INF/*' >/dev/null); fi
    # Kotlin finds a library's top-level functions (bundleOf, OneTimeWorkRequestBuilder) through its module file
    if [ -f "$d/classes.jar" ]; then (cd "$2" && unzip -qqo "$d/classes.jar" 'META-INF/*.kotlin_module' >/dev/null 2>&1 || true); fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then (cd "$2" && unzip -qqo "$j" -x 'META-INF/*' >/dev/null); fi; done
  done
}
fix_res() { # what aapt v1 can't read in a library's resources (the extracted copies only)
  [ -d "$1" ] || return 0
  find "$1" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr[^>]*name="android:/ s# format="[^"]*"##g }'
  find "$1" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
}
explode "$t/aar-files" "$t/classes"
explode "$t/test-aar-files" "$t/test-classes"

# R: the app's resources with those of every AAR that has any
resdirs=(-S "$base/src/main/res"); pkgs=()
for d in "$t"/aars/*/; do
  [ -f "$t/aar-files/$(basename "$d").aar" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" ${extra:+--extra-packages "$extra"} "${resdirs[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets")
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ru.lorravel.app
CFG

# The compiled sources: everything under src/main/java but the left-out list, and stubs/java
src=$t/compiled-sources
rm -rf "$src"; mkdir -p "$src"
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort) > "$t/all-sources.txt"
# left-out.txt: one path a line (a folder ends in /), relative to src/main/java; '#' starts a comment
awk 'NR==FNR { sub(/#.*/, ""); if (NF) out[++n] = $1; next }
     { for (i = 1; i <= n; i++) if ($0 == out[i] || (out[i] ~ /\/$/ && index($0, out[i]) == 1)) next; print }' \
  "$base/build/left-out.txt" "$t/all-sources.txt" | while read -r f; do
  mkdir -p "$src/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$src/$f"
done
if [ -d "$base/stubs/java" ]; then cp -rs "$base/stubs/java/." "$src/"; fi
