#!/bin/sh
# Puts each AAR's classes into the class output and writes its R class from its R.txt,
# as Android's build does for a library. Arguments: the AAR folder, the class output, the R source folder.
set -e
for aar in "$1"/*.aar; do
    unzip -p "$aar" classes.jar > "$aar.jar"
    unzip -oq "$aar.jar" -x 'META-INF/*' -d "$2"
    pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    if unzip -l "$aar" R.txt > /dev/null 2>&1 && [ -n "$(unzip -p "$aar" R.txt)" ]; then
        dir="$3/$(echo "$pkg" | tr . /)"
        mkdir -p "$dir"
        unzip -p "$aar" R.txt | awk -v pkg="$pkg" '
            BEGIN { print "package " pkg ";\npublic final class R {" }
            $2 != cls { if (cls != "") print "}"; cls = $2; print "public static final class " cls " {" }
            { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "public static final " $1 " " $3 " = " v ";" }
            END { if (cls != "") print "}"; print "}" }' > "$dir/R.java"
    fi
done
