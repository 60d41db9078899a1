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
    echo "dependencies resolved"; exit 0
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
echo "dependencies did not resolve"; exit 1
