#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in server on 127.0.0.1 and the game in MicroEmulator's window.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-12015}
mvn -B -q -ntp package -DskipTests
java -cp target/classes StandInServer "$PORT" > target/standin.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
cat > target/world.jad <<JAD
MIDlet-1: World, /img/logo.png, Main
MIDlet-Name: World
MIDlet-Vendor: World
MIDlet-Version: 1.5
MIDlet-Jar-URL: world-client-1.5.jar
Server-URL: socket://127.0.0.1:$PORT
JAD
java -cp "target/emulator/*" org.microemu.app.Main --appclasspath target/world-client-1.5-stubs.jar \
    --impl org.microemu.cldc.file.FileSystem "$@" target/world.jad
