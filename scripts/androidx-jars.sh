#!/usr/bin/env bash
# Makes the classes of AndroidX libraries reachable by Maven. Their POMs name AAR dependencies
# without a type, and Maven puts no AAR on a class path: each artifact that the build asks for as
# a jar and that Maven Central serves as an AAR (or as a POM alone) is installed into the local
# repository as the jar of the same coordinates, holding the AAR's classes.jar. Repeats until the
# whole dependency tree resolves.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
central=https://repo.maven.apache.org/maven2
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
for round in $(seq 1 30); do
  if out=$(mvn -B dependency:resolve dependency:resolve-plugins 2>&1); then
    echo "dependencies resolved"; break
  fi
  missing=$(grep -oE "[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:jar:[A-Za-z0-9._-]+" <<<"$out" | grep -v '^dev\.quavivia:' | sort -u || true)
  if [ -z "$missing" ]; then echo "$out" | tail -40; exit 1; fi
  for m in $missing; do
    IFS=: read -r g a _ v <<<"$m"
    dir="$repo/${g//.//}/$a/$v"
    mkdir -p "$dir" "$work/$a"
    if curl -fsSL "$central/${g//.//}/$a/$v/$a-$v.aar" -o "$work/$a.aar"; then
      (cd "$work/$a" && unzip -qo "$work/$a.aar" classes.jar 2>/dev/null || true)
    fi
    if [ -f "$work/$a/classes.jar" ]; then
      cp "$work/$a/classes.jar" "$dir/$a-$v.jar"
    else
      (cd "$work" && mkdir -p empty && jar cfM "$dir/$a-$v.jar" -C empty .)
    fi
    echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
    echo "installed $m"
  done
done
[ "$round" -lt 30 ] || { echo "dependencies did not resolve"; exit 1; }

# Library resources: Maven leaves out each AAR's R class and its values. The ids and plain values
# of every AAR in the tree are gathered into target/lib-res, and aapt generates R for their packages.
mvn -B -q dependency:list -DoutputFile="$work/deps.txt" -DincludeScope=test >/dev/null
mkdir -p target/lib-res/values "$work/aar"
: > "$work/packages.txt"
for m in $(grep -oE "^ *androidx[A-Za-z0-9._-]*:[A-Za-z0-9._-]+:jar:[A-Za-z0-9._-]+" "$work/deps.txt" | tr -d ' ' | sort -u); do
  IFS=: read -r g a _ v <<<"$m"
  dir="$repo/${g//.//}/$a/$v"
  [ -f "$dir/$a-$v.aar" ] || [ -f "$dir/$a-$v.noaar" ] || \
    curl -fsSL "$central/${g//.//}/$a/$v/$a-$v.aar" -o "$dir/$a-$v.aar" 2>/dev/null || touch "$dir/$a-$v.noaar"
  [ -f "$dir/$a-$v.aar" ] || continue
  rm -rf "$work/aar/$g.$a" && mkdir -p "$work/aar/$g.$a"
  (cd "$work/aar/$g.$a" && unzip -qo "$dir/$a-$v.aar" AndroidManifest.xml R.txt 'res/values/*' 2>/dev/null || true)
  echo "$work/aar/$g.$a" >> "$work/packages.txt"
done
python3 - "$work/packages.txt" target/lib-res <<'PY'
import sys, re, os, xml.etree.ElementTree as ET
dirs = open(sys.argv[1]).read().split()
out, pkgs, seen = [], set(), set()
for d in dirs:
    man = os.path.join(d, 'AndroidManifest.xml')
    rtxt = os.path.join(d, 'R.txt')
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    pkgs.add(re.search(r'package="([^"]+)"', open(man).read()).group(1))
    values = {}
    vx = os.path.join(d, 'res', 'values', 'values.xml')
    if os.path.exists(vx):
        for e in ET.parse(vx).getroot():
            if e.tag in ('string', 'dimen', 'integer', 'color', 'bool'):
                values[(e.tag, e.get('name'))] = (e.text or '')
    for line in open(rtxt):
        p = line.split()
        if len(p) < 4 or p[0] != 'int' or p[1] not in ('id', 'string', 'dimen', 'integer', 'color', 'bool'):
            continue
        key = (p[1], p[2])
        if key in seen:
            continue
        seen.add(key)
        if p[1] == 'id':
            out.append('<item type="id" name="%s"/>' % p[2])
        elif key in values and not values[key].startswith(('@', '?')):
            text = values[key].replace('&', '&amp;').replace('<', '&lt;').replace("'", "\\'")
            if p[1] == 'string':
                text = '"%s"' % text.replace('"', '\\"')
            out.append('<%s name="%s">%s</%s>' % (p[1], p[2], text, p[1]))
open(os.path.join(sys.argv[2], 'values', 'libs.xml'), 'w').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')
open(sys.argv[2] + '-packages.txt', 'w').write(':'.join(sorted(pkgs)))
PY
echo "library resources gathered"
