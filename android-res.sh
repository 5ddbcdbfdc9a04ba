#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AAR files to target/aars/{main,test}.
#  - puts each AAR's classes.jar (+ libs/*.jar) on the classpath by unpacking it into
#    target/classes (main) or target/test-classes (test scope, e.g. androidx.test:monitor)
#  - links src/main/res + every main AAR's res/ with Debian's aapt v1 against framework-res (API 29):
#    R.java for the app package and for every library package, and target/resources.ap_
#  - writes Robolectric's com/android/tools/test_config.properties (binary resources)
# Needs: aapt, android-framework-res, unzip (apt-get install -y aapt android-framework-res unzip)
set -euo pipefail
BASE=$1 T=$2 PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EX=$T/aar-unpacked GEN=$T/generated-sources/r
# the copied .aar files are consumed here; removing them (also on failure) means a version
# change never leaves a stale AAR behind
trap 'rm -rf "$T/aars"' EXIT
rm -rf "$EX" "$GEN"
mkdir -p "$EX" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unpack() {  # $1=aar  $2=dir  -> exits 0 also when some members are missing (unzip rc 11)
  mkdir -p "$2"
  unzip -qqo "$1" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$2" 2>/dev/null || [ $? -eq 11 ]
}
classes() {  # $1=unpacked aar dir  $2=classes dir
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$2"
  done
  return 0
}

RES=(-S "$BASE/src/main/res") ASSETS=() PKGS=()
[ -d "$BASE/src/main/assets" ] && ASSETS+=(-A "$BASE/src/main/assets")
for aar in "$T"/aars/main/*.aar; do
  d=$EX/$(basename "$aar" .aar)
  unpack "$aar" "$d"
  classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    # resources for API > 29 may reference framework ids that framework-res (API 29) lacks
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9]$' -exec rm -rf {} +
    # aapt v1 does not know <id name=".."/>, rejects a format= on android: attrs in styleables
    # and needs @+id for forward references in layouts
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>##g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    # aapt v1 does not know <macro> (material >= 1.7): inline each @macro/NAME and drop the definitions
    if grep -rqs '<macro ' "$d/res"; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 perl -e '
        my (%m, %t);
        for my $f (@ARGV) { local $/; open my $h, "<", $f or die; $t{$f} = <$h>;
          $m{$1} = $2 while $t{$f} =~ m#<macro name="([^"]+)">(.*?)</macro>#gs }
        for my $f (@ARGV) { my $x = $t{$f};
          $x =~ s#[ \t]*<macro name="[^"]+">.*?</macro>\n?##gs;
          $x =~ s#\@macro/([\w.]+)#exists $m{$1} ? $m{$1} : die "undefined macro $1 in $f\n"#ge;
          if ($x ne $t{$f}) { open my $h, ">", $f or die; print $h $x } }'
    fi
    RES+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  # R class for every library that has resources (its own or transitive, per R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
for aar in "$T"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  d=$EX/test/$(basename "$aar" .aar)
  unpack "$aar" "$d"
  classes "$d" "$T/test-classes"
done

# the app's code also reads R classes of com.heytap.reflect, com.support.appcompat and com.support.dialog
PKGS+=(com.heytap.reflect com.support.appcompat com.support.dialog)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -0 '' \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
# aapt's javadoc is ~80% of the 27 R.java files (64 MB): strip it (javac 10 s -> 3 s);
# the app's own R gets constant ids again (switch/case, const), library R stays non-final
find "$GEN" -name R.java -exec perl -0777 -i -pe 's#/\*.*?\*/##gs; s#\n\s*\n#\n#g' {} +
sed -i 's/public static int /public static final int /' "$GEN/${PKG//.//}/R.java"
# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar (API 31 attr, unknown to
# framework-res 29, removed above): alias it to the app:lStar index, which core reads as fallback
find "$GEN" -name R.java -exec perl -i -pe 's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1public static $2int ColorStateListItem_android_lStar=$3;/' {} +

ASSETS_DIR=$BASE/src/main/assets
[ -d "$ASSETS_DIR" ] || { ASSETS_DIR=$T/empty-assets; mkdir -p "$ASSETS_DIR"; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS_DIR
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
