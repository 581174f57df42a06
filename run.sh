#!/bin/sh
# Builds the game and starts it in MicroEmulator at 240x320.
# MAIN=org.microemu.app.Headless runs it without a window; JAVA_OPTS passes system properties
# (the Bluetooth emulator's settings, see README.md).
cd "$(dirname "$0")" || exit 1
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" \
    "${MAIN:-org.microemu.app.Main}" --resizableDevice 240 320 --appclassloader system MainMidlet
