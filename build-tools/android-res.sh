#!/usr/bin/env bash
# Android resource + AAR step for a plain-Maven build (run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin:build-classpath wrote the ordered
# AAR lists target/aar-main.classpath and target/aar-test.classpath).
#
#  1. explodes each AAR into target/aar/<file>/ and unzips its classes.jar (+ libs/*.jar)
#     into target/classes (main AARs) or target/test-classes (test-only AARs such as
#     androidx.test:monitor), so javac and surefire see them;
#  2. patches aapt2-only syntax in the AAR resources so Debian's aapt (v1) accepts them;
#  3. runs aapt over src/main/res + every AAR's res/ (--auto-add-overlay, app first) with
#     -I framework-res.apk, writing target/resources.ap_, R.java for the app package and
#     the extra packages (full copies), and R.txt;
#  4. writes a slim R.java for every AAR package from the AAR's own R.txt (only its
#     symbols, values from the app's R.txt), like the Android Gradle plugin does;
#  5. writes com/android/tools/test_config.properties for Robolectric.
#
# Args: basedir rPackage extraPackages(colon-separated, may be empty) jetify(comma-separated
#       groupId:artifactId list, may be empty) [aapt] [framework-res.apk]
# AARs listed in jetify (built against com.android.support) are first
# rewritten to AndroidX by build-tools/Jetify.java (Jetifier jars copied to target/jetifier-lib).
set -euo pipefail
BASE=$1; RPKG=$2; EXTRA=${3:-}; JETIFY=${4:-}; AAPT=${5:-/usr/bin/aapt}; FW=${6:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
GEN=$T/generated-sources/r     # R.java files are synced into here only when changed,
NEW=$T/r-gen.tmp               # so an unchanged build does not recompile them
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"

split() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }

# aapt2-only syntax in AAR resources that aapt v1 rejects:
#  <id name="x"/>                       -> <item type="id" name="x"/>
#  <attr format="f" name="android:x"/>  -> <attr name="android:x"/>  (format on a framework attr)
#  "@id/x" in layouts/menus/xml         -> "@+id/x"  (forward references)
fix_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# explode AAR $1 (once per version) and unzip its jars into class dir $2; prints the explode dir.
# unzip -u: never replaces a newer file, so app classes that shadow library classes
# (javac writes them later, with a current mtime) survive repeated builds.
explode() {
  local aar=$1 dest=$2 d j; d=$T/aar/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ] || [ "$(cat "$d/.done")" != "$aar" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    fix_res "$d/res"
    echo "$aar" > "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -u -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; fi
  done
  echo "$d"
}

# jetify the listed AARs once (cached in target/jetified/); rewrite the AAR list to use them
jetified() { echo "$T/jetified/$(basename "$1")"; }
# is AAR path $1 (…/group/path/artifactId/version/file.aar) one of the groupId:artifactId in JETIFY?
to_jetify() {
  local ga
  for ga in ${JETIFY//,/ }; do
    case "$1" in *"/$(echo "${ga%%:*}" | tr . /)/${ga#*:}/"*) return 0;; esac
  done
  return 1
}
if [ -n "$JETIFY" ]; then
  JOBS=()
  for aar in $(split "$T/aar-main.classpath"); do
    if to_jetify "$aar"; then
      out=$(jetified "$aar"); { [ -f "$out" ] && [ "$out" -nt "$aar" ]; } || JOBS+=("$aar" "$out")
    fi
  done
  if [ ${#JOBS[@]} -gt 0 ]; then
    java -cp "$T/jetifier-lib/*" "$BASE/build-tools/Jetify.java" "${JOBS[@]}"
  fi
fi
main_aars() {
  local aar
  for aar in $(split "$T/aar-main.classpath"); do
    if to_jetify "$aar"; then jetified "$aar"; else echo "$aar"; fi
  done
}

# if the set of AARs changed since the last run (version bump, jetify list...), start from
# empty class dirs: unzip -u would otherwise keep stale classes of the old versions
# (javac then recompiles the app, whose classes are gone too)
main_aars > "$T/aar/.main.now"
split "$T/aar-main.classpath" > "$T/aar/.main.orig"
split "$T/aar-test.classpath" | grep -vxF -f "$T/aar/.main.orig" > "$T/aar/.test.now" || true
for k in main test; do
  dir=$T/classes; [ $k = test ] && dir=$T/test-classes
  if ! cmp -s "$T/aar/.$k.now" "$T/aar/.$k.list"; then
    [ -f "$T/aar/.$k.list" ] && echo "android-res: $k AAR set changed, emptying $dir"
    [ -f "$T/aar/.$k.list" ] && rm -rf "$dir" && mkdir -p "$dir"
    mv "$T/aar/.$k.now" "$T/aar/.$k.list"
  else rm -f "$T/aar/.$k.now"; fi
done
mkdir -p "$T/test-classes/com/android/tools"

RES_ARGS=(); FULL_PKGS=(); declare -A SLIM=()   # SLIM[pkg]="R.txt files"
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
IFS=: read -r -a EXTRA_ARR <<< "$EXTRA"
for aar in $(main_aars); do
  d=$(explode "$aar" "$T/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -z "$p" ] && continue
  if [ -f "$d/R.txt" ]; then
    [ -s "$d/R.txt" ] && SLIM[$p]="${SLIM[$p]:-} $d/R.txt"
  else
    FULL_PKGS+=("$p")            # old AAR without R.txt: give it a full R
  fi
done
for aar in $(cat "$T/aar/.test.list"); do     # test-only AARs (androidx.test:monitor, ...)
  explode "$aar" "$T/test-classes" >/dev/null
done

# full R copies: configured extra packages + AARs without R.txt (minus the app package)
FULL=$(printf '%s\n' "${FULL_PKGS[@]}" "${EXTRA_ARR[@]}" | grep -v '^$' | grep -vxF "$RPKG" | sort -u | paste -sd: - || true)

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$NEW" "$T/r-txt"; mkdir -p "$NEW" "$GEN" "$T/r-txt"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --custom-package "$RPKG" ${FULL:+--extra-packages "$FULL"} \
  --output-text-symbols "$T/r-txt" \
  -J "$NEW" -F "$T/resources.ap_"

# slim R for each AAR package: the AAR's own symbols, final ids from the app's R.txt
n=0
for p in "${!SLIM[@]}"; do
  case ":$FULL:" in *":$p:"*) continue;; esac
  [ "$p" = "$RPKG" ] && continue
  out=$NEW/$(echo "$p" | tr . /); mkdir -p "$out"
  # shellcheck disable=SC2086
  cat ${SLIM[$p]} | awk -v pkg="$p" '
    FNR==NR { k=$2" "$3; v=$0; sub(/^[^ ]+ +[^ ]+ +[^ ]+ +/,"",v); val[k]=v; typ[k]=$1; next }
    { k=$2" "$3
      if ((k in val) && !(k in seen)) { seen[k]=1; t=$2
        if (!(t in has)) { has[t]=1; order[++n]=t }
        body[t]=body[t] "    public static final " typ[k] " " $3 " = " val[k] ";\n" } }
    !((k in val)) && NF>=3 { miss++ }
    END { if (miss) printf "android-res: %s: %d R.txt symbols not in the merged resources (skipped)\n", pkg, miss > "/dev/stderr"
          print "package " pkg ";\n\npublic final class R {"
          for (i=1;i<=n;i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$T/r-txt/R.txt" - > "$out/R.java"
  n=$((n+1))
done

# sync NEW -> GEN, touching only changed files
(cd "$NEW" && find . -name '*.java') | while read -r f; do
  cmp -s "$NEW/$f" "$GEN/$f" || { mkdir -p "$(dirname "$GEN/$f")"; cp "$NEW/$f" "$GEN/$f"; }
done
(cd "$GEN" && find . -name '*.java') | while read -r f; do [ -f "$NEW/$f" ] || rm -f "$GEN/$f"; done
rm -rf "$NEW"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$RPKG
PROPS
echo "android-res: $(( ${#RES_ARGS[@]} / 2 )) res dirs; full R: $RPKG${FULL:+:$FULL}; slim R for $n AAR packages"
