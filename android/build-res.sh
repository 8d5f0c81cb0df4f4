#!/usr/bin/env bash
# Android resource + AAR step for a Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin at generate-sources, cwd = project basedir, after
# maven-dependency-plugin copied the AARs to target/aar-files/{main,test}/.
#  1. unpacks each AAR to target/aars/{main,test}/<artifact>-<version>/ and extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  2. compiles app + library resources with aapt v1 against framework-res.apk (API 29)
#     -> target/resources.ap_ and target/generated-sources/r/**/R.java (app R + small library R subclasses)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
shopt -s nullglob
APP_PKG=${1:?app package}
BASE=$(pwd)
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# --- 1. unpack AARs; classes.jar -> class path directories
for scope in main test; do
  if [ $scope = main ]; then dest=$T/classes; else dest=$T/test-classes; fi
  mkdir -p "$dest"
  for aar in "$T"/aar-files/$scope/*.aar; do
    # the test copy holds every AAR; keep only test-only ones there
    [ $scope = test ] && [ -f "$T/aar-files/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    d=$T/aars/$scope/$name/
    stamp=$dest/.aar-stamps/$name   # lives in the class dir: re-extract if that dir was wiped
    [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ] && [ -d "$d" ] && continue
    rm -rf "$d"; mkdir -p "$d" "$dest/.aar-stamps"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      unzip -q -o "$j" -d "$dest"
    done
    touch "$stamp"
  done
done

# --- 2. resources
# aapt v1 has no "navigation" resource type: stage the app's res, move res/navigation/*.xml to res/xml/,
# turn @id/ into @+id/ there, rewrite @navigation/ references to @xml/, and add an R.navigation alias class after aapt ran.
rm -rf "$T/app-res"; cp -r "$BASE/src/main/res" "$T/app-res"
NAV_NAMES=()
if [ -d "$T/app-res/navigation" ]; then
  mkdir -p "$T/app-res/xml"
  for f in "$T"/app-res/navigation/*.xml; do
    NAV_NAMES+=("$(basename "$f" .xml)")
    # aapt v1 rejects forward references like startDestination="@id/x": declare them (@+id)
    sed -i 's#"@id/#"@+id/#g' "$f"
    mv "$f" "$T/app-res/xml/"
  done
  rmdir "$T/app-res/navigation"
  grep -rl '@navigation/' "$T/app-res" | xargs -r sed -i 's#@navigation/#@xml/#g' || true
fi
RES_ARGS=(-S "$T/app-res")
LIB_R_PKGS=()
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for aar in "$T"/aar-files/main/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aars/main/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # libraries whose code uses its own R: non-empty R.txt
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then LIB_R_PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
done
# Library res is aapt2 source; make it acceptable to aapt v1 (API-29 framework):
#  - <id name="x"/> (aapt2 shorthand)              -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/> in styleables -> no format (aapt v1: "already defined")
#  - androidx.core >= 1.7: <attr name="android:lStar"/> (API 31, unknown to API-29 framework-res):
#    replaced by a local attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar still exists.
find "$T/aar-res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
grep -rl 'android:lStar' "$T/aar-res" | xargs -r sed -i -E 's#android:lStar="[^"]*"##g' || true

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -A "$BASE/src/main/assets" \
  "${RES_ARGS[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
RJAVA=$T/generated-sources/r/${APP_PKG//.//}/R.java

if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  NAV_CLASS="    public static final class navigation {"
  for n in "${NAV_NAMES[@]}"; do NAV_CLASS+=" public static final int $n = R.xml.$n;"; done
  NAV_CLASS+=" }"
  # insert before the final closing brace of class R
  sed -i '$d' "$RJAVA"; printf '%s\n}\n' "$NAV_CLASS" >> "$RJAVA"
fi

# Library R classes. aapt --extra-packages would write a full copy of the app's R (~1.5 MB) per library;
# instead make the app's R.<type> classes non-final and give each library package an R whose
# R.<type> extends them: library bytecode reads R fields with getstatic, which the JVM resolves
# through superclasses, so one set of ids serves all packages.
sed -i 's/^    public static final class \([a-z_]*\) {/    public static class \1 {/' "$RJAVA"
TYPES=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$RJAVA")
for pkg in "${LIB_R_PKGS[@]}"; do
  [ "$pkg" = "$APP_PKG" ] && continue
  dir=$T/generated-sources/r/${pkg//.//}; mkdir -p "$dir"
  { echo "package $pkg;"
    echo "public final class R {"
    echo "    private R() {}"
    for ty in $TYPES; do echo "    public static final class $ty extends $APP_PKG.R.$ty {}"; done
    echo "}"; } > "$dir/R.java"
done

# --- 3. Robolectric build-system config (binary resources)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res: $(( ${#RES_ARGS[@]} / 2 )) res dirs, ${#LIB_R_PKGS[@]} library R packages"
