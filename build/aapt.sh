#!/usr/bin/env bash
# build/aapt.sh BASEDIR BUILDDIR [RCHECK] -- run by exec-maven-plugin in 'generate-sources',
# after build/aars.groovy (initialize) wrote BUILDDIR/aars/aars.txt.
#  * compiles app res + every AAR's res (Debian's aapt = aapt1) into BUILDDIR/resources.ap_
#    (binary, what Robolectric loads) and one R.java per library package into
#    BUILDDIR/generated-sources/r,
#  * the first commit's R.java files (app and androidx.viewpager) stay in the tree but out of the
#    compile (kotlin-excludes.txt): aapt generates both, and the app's generated R is compiled,
#  * checks the hand-kept src/main/java/<app pkg>/R.java against aapt's ids. RCHECK:
#      all     (default) every int id in the hand-kept R.java must exist in res/ and equal aapt's
#      present only ids whose resource already exists in res/ are compared (while res/ is written);
#              the others are counted and reported, not fatal
#  * writes com/android/tools/test_config.properties into the test class path.
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; RCHECK=${3:-all}
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt / $FW missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
case "$RCHECK" in all|present) ;; *) echo "[aapt] RCHECK must be all or present, not '$RCHECK'" >&2; exit 1;; esac
GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
RES=$BASE/src/main/res; mkdir -p "$RES"

args=(package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -S "$RES")
pkgs=()
while IFS=$'\t' read -r scope pkg dir; do
  [ "$scope" = main ] || continue            # test-scope AARs are not packaged
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkgs+=("$pkg")
done < "$OUT/aars/aars.txt"
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
args+=(-I "$FW" -F "$OUT/resources.ap_" -J "$GEN")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
echo "[aapt] ${#pkgs[@]} library R packages"
aapt "${args[@]}"

# hand-kept app R: compared with aapt's; then aapt's app R is not compiled
HAND=$BASE/src/main/java/${APP_PKG//.//}/R.java
GENR=$GEN/${APP_PKG//.//}/R.java
if [ -f "$HAND" ]; then
  ids() { # prints type/name=0x... for each int field of R.java
    awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART+6, RLENGTH-6) }
         /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ { match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/);
           s = substr($0, RSTART+4, RLENGTH-4); gsub(/ /, "", s); print t "/" tolower(s) }' "$1" | sort; }
  ids "$HAND" > "$OUT/r-hand.txt"; ids "$GENR" > "$OUT/r-aapt.txt"
  # join on type/name: hand id, aapt id (or none)
  awk -F= 'NR == FNR { a[$1] = $2; next } { print $1, $2, ($1 in a ? a[$1] : "none") }' \
      "$OUT/r-aapt.txt" "$OUT/r-hand.txt" > "$OUT/r-check.txt"
  wrong=$(awk '$3 != "none" && $2 != $3' "$OUT/r-check.txt")
  absent=$(awk '$3 == "none"' "$OUT/r-check.txt")
  nok=$(awk '$3 != "none" && $2 == $3' "$OUT/r-check.txt" | wc -l)
  nabs=$(printf '%s' "$absent" | grep -c . || true)
  fail=0
  if [ -n "$wrong" ]; then
    echo "[aapt] hand-kept R.java ids differ from aapt's (pin them in res/values/public.xml):" >&2
    echo "$wrong" | awk '{ print "  " $1 ": hand-kept " $2 ", aapt " $3 }' >&2; fail=1
  fi
  if [ -n "$absent" ] && [ "$RCHECK" = all ]; then
    echo "[aapt] $nabs id(s) of the hand-kept R.java have no resource in res/:" >&2
    echo "$absent" | head -50 | awk '{ print "  " $1 " (" $2 ")" }' >&2; fail=1
  fi
  [ $fail = 0 ] || exit 1
  echo "[aapt] hand-kept R.java ($RCHECK): $nok id(s) match aapt's${absent:+, $nabs not in res/ yet (not checked; see $OUT/r-check.txt)}"
fi

# Robolectric (binary resources) reads this from the test class path
TC=$OUT/test-classes/com/android/tools
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
