# Writes a library's R.java: the names in the library's own R.txt, the values of the merged
# table's R.txt (from aapt --output-text-symbols). Names the merged table lacks are left out.
#   awk -v pkg=androidx.appcompat -f lib-r.awk target/R.txt aar/.../R.txt > .../R.java
FNR == NR { k = $2 " " $3; v = $4; for (i = 5; i <= NF; i++) v = v " " $i; val[k] = v; decl[k] = $1; next }
{
  k = $2 " " $3
  if (!(k in val) || seen[k]++) next
  if (!($2 in body)) types[++n] = $2
  v = val[k]; if (decl[k] == "int[]") { gsub(/ /, "", v); gsub(/,/, ", ", v) }
  body[$2] = body[$2] "    public static final " decl[k] " " $3 " = " v ";\n"
}
END {
  printf "package %s;\n\npublic final class R {\n", pkg
  for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
  print "}"
}
