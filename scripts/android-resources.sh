#!/usr/bin/env bash
# Android build step for a plain-Maven project. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aars/{main,all} and ASM to target/tools.
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) goes into target/classes (main scope) or
#     target/test-classes (test-only AARs such as androidx.test:monitor); jars that still
#     reference android.support.* are rewritten to androidx first by scripts/Jetify.java;
#  2. runs Debian's aapt over src/main/res, stubs/res (stand-in library resources) and every
#     main-scope AAR's res/ to produce R.java
#     for the app package and every library package whose code reads its own R
#     (target/generated-sources/r) and the binary resource table target/resources.ap_;
#  3. writes com/android/tools/test_config.properties into target/test-classes: that is how
#     Robolectric (binary resource mode) finds the manifest, resources.ap_ and the R package.
# Needs: bash, unzip, java, aapt + framework-res.apk (apt-get install -y aapt android-framework-res).
set -euo pipefail
BASEDIR=$(cd "${1:-$(dirname "$0")/..}" && pwd)
cd "$BASEDIR"
T="$BASEDIR/target"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
STUB_RES="$BASEDIR/stubs/res"

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES missing: apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
# number of entries of a jar whose name matches a regex (grep -c reads all: safe with pipefail)
count_entries() { unzip -Z1 "$1" | grep -c "$2" || true; }
# number of class files of a jar whose bytes match an extended regex
count_in_classes() {
  if [ "$(count_entries "$1" '\.class$')" -eq 0 ]; then echo 0; return; fi
  unzip -p "$1" '*.class' | grep -acE "$2" || true
}
# old support-library classes that scripts/Jetify.java maps to androidx (keep both in step)
JETIFY_REFS='android/support/(v4/view/|v4/widget/|v7/widget/RecyclerView|annotation/)'

APP_PKG=$(manifest_package "$MANIFEST")
ASM_CP=$(ls "$T"/tools/asm-*.jar | paste -sd: -)
UNPACK="$T/aar-unpacked"
rm -rf "$UNPACK" "$T/generated-sources/r"
mkdir -p "$UNPACK" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# copy the class files of a jar into a class folder, jetifying first if needed
add_jar() { # jar destdir
  local jar=$1 dest=$2
  if [ "$(count_in_classes "$jar" "$JETIFY_REFS")" -gt 0 ]; then
    java -cp "$ASM_CP" "$BASEDIR/scripts/Jetify.java" "$jar" "$jar.jetified"
    jar="$jar.jetified"
  fi
  if [ "$(count_entries "$jar" '^META-INF/')" -gt 0 ]; then
    unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
  else
    unzip -qo "$jar" -d "$dest"
  fi
}

RES_ARGS=()
EXTRA_PKGS=()
# resources of the stand-in libraries come right after the app's own
if [ -d "$STUB_RES" ]; then RES_ARGS+=(-S "$STUB_RES"); fi
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d="$UNPACK/$name"
  unzip -qo "$aar" -d "$d"
  if [ -f "$T/aars/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then add_jar "$j" "$dest"; fi
  done
  if [ "$dest" != "$T/classes" ]; then continue; fi  # test-only AARs: classes only
  # the library's res/ joins the app's resource table (app res is the first -S, so it wins)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  # an R class is generated for every library package whose code reads its own R
  pkg=$(manifest_package "$d/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -f "$d/classes.jar" ] \
     && [ "$(count_in_classes "$d/classes.jar" "${pkg//.//}/R\\\$")" -gt 0 ]; then
    EXTRA_PKGS+=("$pkg")
  fi
done

ASSET_ARGS=()
if [ -d "$APP_ASSETS" ]; then ASSET_ARGS=(-A "$APP_ASSETS"); fi
EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 28 \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-resources: R for $APP_PKG and $EXTRA; $(du -k "$T/resources.ap_" | cut -f1) KiB resources.ap_"
