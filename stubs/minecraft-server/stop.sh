#!/bin/sh
# STAND-IN stop script for the agent's external mode (stopCommand), not a real server script.
# Run in the server folder, it ends the stand-in that start.sh started: SIGTERM, on which the
# stand-in saves and exits as a server does, then waits up to 30 s for it to go.
# No pid file or no such process means there is nothing to stop, which is not an error.
set -u
pid=$(cat stand-in.pid 2>/dev/null) || exit 0
rm -f stand-in.pid
kill "$pid" 2>/dev/null || exit 0
i=0
# A zombie (an exited child nobody reaped) counts as gone.
while [ $i -lt 60 ] && kill -0 "$pid" 2>/dev/null && ! grep -q '^State:.*Z' "/proc/$pid/status" 2>/dev/null; do
  sleep 0.5; i=$((i + 1))
done
echo "stopped the Minecraft server stand-in (pid $pid)"
