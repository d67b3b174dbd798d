#!/bin/bash
# Builds the framework bundle and the example, lays out Felix in example/target/felix and starts
# it in the foreground with the Gogo shell. The HTTP port is PORT (default 8080), bound to
# 127.0.0.1. Extra arguments go to java, e.g. -Dorg.mbs.services.webfw.waf.debug=true.
set -e
cd "$(dirname "$0")"
mvn -q install -DskipITs
mvn -q -f example/pom.xml package
cd example/target/felix
cp ../webfw-waf-example-1.0.0.jar bundle/
mkdir -p conf
cat > conf/config.properties <<EOF
felix.auto.deploy.action=install,start
org.osgi.framework.storage.clean=onFirstInit
org.osgi.service.http.port=${PORT:-8080}
org.apache.felix.http.host=127.0.0.1
EOF
exec java "$@" -jar bin/felix.jar
