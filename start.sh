#!/bin/sh
# Builds the MIDlet and starts it from the JAD in the MicroEmulator window (under xvfb-run when
# there is no display), then runs the gateway stand-in in the foreground: type its commands there.
# HTTP from the MIDlet (http://www.chatapp.example/...) goes to the stand-in through the proxy setting.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
X=; [ -n "$DISPLAY" ] || X="xvfb-run -a"
$X java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=5080 -cp "$(cat target/cp.txt)" org.microemu.app.Main shmessenger.jad &
exec java stubs/gateway/Gateway.java
