#!/bin/bash
# Maven puts no AAR on a class path: for every artifact Maven reports missing as a jar,
# fetch its aar and put its classes.jar beside it as the artifact's jar.
cd "$(dirname "$0")/.."
repo=${M2_REPO:-$HOME/.m2/repository}
for i in $(seq 1 40); do
  out=$(mvn -B -Dstyle.color=never dependency:resolve -DincludeScope=test 2>&1)
  err=$(echo "$out" | grep 'Could not resolve dependencies' | head -1)
  [ -z "$err" ] && { echo "dependencies resolved"; exit 0; }
  missing=$(echo "$err" | sed 's/.*for project [^ ]*//' | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u)
  [ -z "$missing" ] && { echo "$err" | cut -c1-800; exit 1; }
  for m in $missing; do
    IFS=: read g a t v <<<"$m"
    d=$repo/${g//.//}/$a/$v
    mvn -B -q dependency:get -Dartifact=$g:$a:$v:aar -Dtransitive=false >/dev/null 2>&1
    if [ -f $d/$a-$v.aar ]; then
      unzip -p $d/$a-$v.aar classes.jar > $d/$a-$v.jar; rm -f $d/$a-$v.jar.lastUpdated $d/_remote.repositories
      echo "jar for $m"
    else echo "no aar for $m"; exit 1; fi
  done
done
exit 1
