#!/usr/bin/env bash
# Maven cannot put an AAR on a classpath: fetch each AAR the build uses and keep its classes.jar
# in lib/, where pom.xml reads it, before Maven resolves the project.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p lib
for a in androidx.core:core-ktx:1.13.1 androidx.test:monitor:1.8.0; do
    name=$(echo "$a" | cut -d: -f2)
    [ -s "lib/$name.jar" ] && continue
    mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact="$a:aar" -DoutputDirectory=lib/aar -Dmdep.stripVersion=true
    unzip -p "lib/aar/$name.aar" classes.jar > "lib/$name.jar"
done
