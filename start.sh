#!/bin/bash
# Starts the sample update site (stubs/site, port 8765) and, in the foreground, Apache Felix with
# the bundles that the build put in target/felix; `stop 0` in the shell ends both.
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/site > target/site.log 2>&1 &
site=$!
trap 'kill $site' EXIT
java -Dorg.slf4j.simpleLogger.defaultLogLevel=debug -Dfelix.config.properties=file:felix.properties -jar target/felix/felix.jar
