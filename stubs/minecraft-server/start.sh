#!/bin/sh
# STAND-IN start script for the agent's external mode (startCommand), not a real server script.
# Run in the server folder, it starts the Minecraft server stand-in (MinecraftServer.java beside
# this file) in the background and returns at once; the agent then waits for the status ping.
# The server's output goes to stand-in.log and its pid to stand-in.pid, which stop.sh reads.
# JAVA picks the java (default: java on PATH; 17 or later runs the single-file source).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
# stdin is /dev/null: the stand-in keeps running when its console closes, as a server under a
# service manager does; stop.sh ends it by signal.
nohup "${JAVA:-java}" "$here/MinecraftServer.java" nogui </dev/null >>stand-in.log 2>&1 &
echo $! > stand-in.pid
echo "started the Minecraft server stand-in (pid $!)"
