#!/usr/bin/env bash
# tools/grow-excludes.sh -- run in the project directory. Starts from an empty kotlin-excludes.txt
# and adds every source file kotlinc reports an error in, until `mvn compile` passes. The result
# is the largest set of files that compiles as is; remove lines from kotlin-excludes.txt (and
# `mvn clean compile`) to bring files back one by one.
set -uo pipefail
here=$(cd "$(dirname "$0")" && pwd)
head -4 kotlin-excludes.txt > /tmp/ex-head; cp /tmp/ex-head kotlin-excludes.txt
for i in $(seq 1 30); do
  mvn -B -q clean compile > target-grow.log 2>&1 && {
    echo "iteration $i: BUILD OK, $(grep -vc "^#" kotlin-excludes.txt) file(s) excluded"; rm -f target-grow.log; exit 0; }
  new=$(python3 -c "
import sys; sys.path.insert(0, '$here'); from errcount import parse
for f in sorted({e[0] for e in parse('target-grow.log')}): print(f)")
  if [ -z "$new" ]; then echo "iteration $i: failed without kotlinc errors, see target-grow.log"; exit 1; fi
  echo "$new" >> kotlin-excludes.txt
  echo "iteration $i: +$(echo "$new" | wc -l) file(s)"
done
