#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, phase generate-sources):
#   bash build/android-res.sh <basedir> <project.build.directory>
# Input : target/aar-files/main/*.aar and target/aar-files/test/*.aar (copied by maven-dependency-plugin)
# Output: - classes of every main AAR (classes.jar + libs/*.jar) unpacked into target/classes,
#           of every test-only AAR into target/test-classes (Maven never puts an AAR on a class path)
#         - target/generated-sources/r/**/R.java for com.talrerio.rsvp and every library package
#           that has resources (aapt v1, app res + all AAR res merged as overlays)
#         - target/android/resources.ap_ : binary resources for Robolectric (test_config.properties)
set -euo pipefail
BASE="$1"; OUT="$2"
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
GEN="$OUT/generated-sources/r"; ANDROID="$OUT/android"
rm -rf "$GEN" "$OUT/aar"; mkdir -p "$GEN" "$ANDROID" "$OUT/classes" "$OUT/test-classes"

res_args=(-S "$BASE/src/main/res")
for set in main test; do
  dest="$OUT/classes"; [ $set = test ] && dest="$OUT/test-classes"
  for f in "$OUT"/aar-files/$set/*.aar; do
    [ -f "$f" ] || continue
    d="$OUT/aar/$set/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    [ $set = main ] || continue
    # library res are overlays after the app's res (first -S wins); order among libraries = file name order
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  done
done
# AARs are built for aapt2; make their values XML digestible by aapt v1:
#  - <id name="x"/> shorthand        -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/> (re-declaring a framework attr's format) -> drop format
if [ -d "$OUT/aar/main" ]; then
  find "$OUT/aar/main" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
fi
rm -f "$OUT"/classes/META-INF/MANIFEST.MF "$OUT"/test-classes/META-INF/MANIFEST.MF
# aapt v1 rejects forward @id/ references that aapt2 accepts: declare every id up front
# (all ids from the AARs' R.txt + every @+id/@id used in the app's res) in an extra, last res dir
IDS="$ANDROID/ids-res/values"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  { find "$OUT/aar/main" -mindepth 2 -maxdepth 2 -name R.txt -exec cat {} + | awk '$1=="int" && $2=="id" {print $3}'
    grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$BASE/src/main/res" 2>/dev/null | sed -E 's#@\+?id/##' || true
  } | sort -u | sed -E 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/ids.xml"
res_args+=(-S "$ANDROID/ids-res")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# App R.java (final ids, so Java `case R.id.x:` works) + R.txt with every merged symbol
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" --output-text-symbols "$ANDROID" \
  -F "$ANDROID/resources.ap_"
# Library R classes: only the symbols listed in each AAR's R.txt, with the app's final values
# (what `aapt --extra-packages` would give, minus ~95% of the source: 36 x 2 MB otherwise)
n=0
for d in "$OUT"/aar/main/*/; do   # "package<TAB>R.txt" for every AAR that has resource symbols
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && printf '%s\t%s\n' "$p" "$d/R.txt"
done | sort > "$ANDROID/lib-packages.txt"
for p in $(cut -f1 "$ANDROID/lib-packages.txt" | sort -u); do
  dir="$GEN/${p//.//}"; mkdir -p "$dir"
  mapfile -t txts < <(awk -F'\t' -v p="$p" '$1 == p {print $2}' "$ANDROID/lib-packages.txt")
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; def[k] = $0; next }
    { k = $2 " " $3
      if (k in seen) next
      if (!(k in def)) { missing++; seen[k] = 1; next }
      seen[k] = 1; t = $2
      if (!(t in nt)) { types[++ntypes] = t; nt[t] = 0 }
      body[t, ++nt[t]] = def[k] }
    END {
      print "package " pkg ";"; print "public final class R {"
      for (i = 1; i <= ntypes; i++) {
        t = types[i]; print "  public static final class " t " {"
        for (j = 1; j <= nt[t]; j++) {
          split(body[t, j], f, " "); v = body[t, j]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
          print "    public static final " f[1] " " f[3] " = " v ";"
        }
        print "  }"
      }
      print "}"
      if (missing) printf("[android-res] note: %s R.txt lists %d symbols no merged resource defines (left out, as aapt --extra-packages would)\n", pkg, missing) > "/dev/stderr" }' \
    "$ANDROID/R.txt" "${txts[@]}" > "$dir/R.java"
  n=$((n+1))
done
echo "[android-res] R.java for $APP_PACKAGE + $n library R classes, $(( ${#res_args[@]} / 2 )) res dirs"
