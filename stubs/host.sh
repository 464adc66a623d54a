#!/bin/bash
# Starts the example host (stubs/src/main/java/stubs/ExampleHost.java) with the given command:
# builds when needed, starts PostgreSQL, then runs the host from the project root.
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs/src pom.xml repository -newer target/classpath.txt -print -quit)" ]; then
	mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
stubs/postgres.sh >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" stubs.ExampleHost "$@"
