#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied the AAR dependencies to target/aar/ (test-scoped ones to target/test-aar/).
#  1. Maven puts no AAR on a class path: unpack each AAR and extract its classes.jar (and
#     libs/*.jar) into target/classes (test AARs: target/test-classes).
#  2. aapt over src/main/res plus every AAR's res/ writes target/resources.apk, which Robolectric
#     loads (src/test/resources/com/android/tools/test_config.properties), and R.java for the app
#     and, with --extra-packages, for each AAR package that library code or our sources name.
set -eu
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] && command -v aapt >/dev/null ||
  { echo "needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() { # $1: folder of AAR files, $2: class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}"
    unzip -q "$aar" -d "${aar%.aar}"
    for jar in "${aar%.aar}"/classes.jar "${aar%.aar}"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"
    done
  done
}
unpack target/aar target/classes
unpack target/test-aar target/test-classes

used=$(for jar in target/aar/*/classes.jar; do unzip -p "$jar"; done | grep -ao '[A-Za-z0-9_/]*/R\$' | sort -u)
res="-S src/main/res" packages=""
for aar in target/aar/*/; do
  [ ! -d "$aar/res" ] || res="$res -S $aar/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  case ":$packages:" in *":$pkg:"*) continue ;; esac
  if echo "$used" | grep -qF "$(echo "$pkg" | tr . /)/R\$" || grep -rqwF "$pkg.R" src stubs; then
    packages="$packages${packages:+:}$pkg"
  fi
done
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
# $res is unquoted on purpose: it is a list of -S options
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I "$FRAMEWORK" -J target/generated-sources/r --extra-packages "$packages" \
  -F target/resources.apk
