#!/bin/sh
# Builds server.jar from the stand-in MinecraftServer.java into the given server folder, so the
# command the agent's --init guesses, `java -Xmx4G -jar server.jar nogui`, starts the stand-in.
# Usage: build-jar.sh <server folder>   (JAVA_HOME defaults to the Temurin 25 JDK)
set -eu
out=${1:?usage: build-jar.sh <server folder>}
jdk=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
# --release 17 lets the jar run on the machine's default java too, not only on the agent's.
"$jdk/bin/javac" --release 17 -d "$classes" "$(dirname "$0")/MinecraftServer.java"
mkdir -p "$out"
"$jdk/bin/jar" --create --file "$out/server.jar" --main-class MinecraftServer -C "$classes" .
echo "wrote $out/server.jar"
