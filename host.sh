#!/bin/sh
# Starts the host stand-in (stubs/host) on an extension home and a broker home, then reads commands
# from standard input. Usage: ./host.sh [extension-home] [broker-home]; -Dbroker.version=... goes in JAVA_OPTS.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java --add-opens java.base/java.net=ALL-UNNAMED $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" \
    host.Host "${1:-example/extension-home}" "${2:-example/broker-home}"
