#!/usr/bin/env bash
# One-time conversion of a committed R.java into res/values/public.xml, so that aapt keeps its ids:
#   bash src/build/r2public.sh path/to/R.java src/main/res > src/main/res/values/public.xml
# Ids may be hex (0x7f...) or decimal (a decompiled R.java). R.java field names have '_' where style names have '.', so style names are looked up in RES_DIR.
# Every id gets an <item type="id"> too: aapt (v1) wants public ids defined in values/.
# attr is left out: aapt (v1) must give attr the type id 0x01 ("First type is not attr!"), so an
# R.java from aapt2 (attr 0x04) cannot keep its attr ids.
set -euo pipefail
R=$1 RES=$2
tmp=$(mktemp)
grep -rhoE '<style[^>]* name="[^"]*"' "$RES" | sed -E 's/.* name="([^"]*)"/\1/' | sort -u > "$tmp"
awk -v styles="$tmp" '
BEGIN { while ((getline s < styles) > 0) { k = s; gsub(/\./, "_", k); style[k] = s } }
/static (final )?class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
type != "styleable" && type != "attr" && /static (final )?int [A-Za-z0-9_]+ *= *(0x7f|21[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9])/ {
  match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
  if (match($0, /0x7f[0-9a-fA-F]+/)) id = substr($0, RSTART, RLENGTH)
  else { match($0, /= *[0-9]+/); id = sprintf("0x%08x", substr($0, RSTART + 1, RLENGTH - 1) + 0) }
  if (type == "style" && (name in style)) name = style[name]
  if (type == "id") items = items sprintf("    <item type=\"id\" name=\"%s\"/>\n", name)
  pubs = pubs sprintf("    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id)
}
END { printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n", items, pubs }
' "$R"
rm -f "$tmp"
