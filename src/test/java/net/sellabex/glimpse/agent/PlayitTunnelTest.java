/*
 * Tests PlayitTunnel against the scripted playit programs under stubs/playit and against fake
 * command runners. One test launches the stub daemon through a shell wrapper and watches
 * describe() until the tunnel reports it unclaimed. One feeds fixed command outcomes to the static
 * interpret and parseServiceState parsers. One counts which playit subcommands run across
 * serverAnswered and stop calls, and one checks that awaitRunning polls again and that runCommand
 * keeps its timeout. All four share a hand-driven clock, so a probe stays cached until expireCache
 * moves the clock past PROBE_TTL.
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.agent.PlayitTunnel.Claim;
import net.sellabex.glimpse.agent.PlayitTunnel.Outcome;
import net.sellabex.glimpse.agent.PlayitTunnel.Probe;

/** A13 in playit mode with the playit stand-in, the reading of `playit status`, and the one-start rule. */
class PlayitTunnelTest {
    /**
     * Collects the kind of each event the tunnel reports, in order; it is copy-on-write, so the
     * test can read it while the tunnel appends.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Manual clock whose now only moves when a test advances it, which keeps the probe cache
     * predictable.
     */
    final TunnelSupervisorTest.Hand clock = new TunnelSupervisorTest.Hand();

    /** Makes the next probe ask playit again instead of using the cached answer. */
    void expireCache() {
        // Moves one second past PROBE_TTL, so any cached probe's age is strictly greater than the
        // time-to-live, whichever way the boundary is compared.
        clock.now = clock.now.plus(PlayitTunnel.PROBE_TTL).plusSeconds(1);
    }

    @Test
    void supervisedDaemonRunsAndReportsTheClaim(@TempDir Path dir) throws Exception {
        // The stand-in keeps its state under PLAYIT_STATE_DIR, here in the temp folder, for both programs.
        String state = "PLAYIT_STATE_DIR=" + dir.resolve("state");
        // Wrapper that sets the state folder and execs the stub daemon with its arguments passed
        // through, so the tunnel can start it as a plain program.
        Path daemon = Files.writeString(dir.resolve("playitd"), "#!/bin/sh\n" + state + " exec "
                + StandIns.STUBS.resolve("playit/playitd") + " \"$@\"\n");
        // The wrapper must be executable for the tunnel to launch it; setting POSIX permissions
        // means this test needs a POSIX file system.
        Files.setPosixFilePermissions(daemon, PosixFilePermissions.fromString("rwx------"));
        Path secret = dir.resolve("playit.toml");
        // The command runner prefixes every playit call with env and the state variable, so status
        // calls read the same state the daemon writes.
        PlayitTunnel tunnel = new PlayitTunnel(StandIns.STUBS.resolve("playit/playit"), daemon, false, secret,
                dir.resolve("playit.sock"), dir, new RotatingLog(dir.resolve("logs"), "tunnel"),
                (kind, sentence, fields) -> events.add(kind), clock,
                (argv, timeout) -> PlayitTunnel.runCommand(
                        Stream.concat(Stream.of("env", state), argv.stream()).toList(), timeout));
        try {
            // Before serverAnswered the tunnel reports stopped, so constructing it starts nothing.
            assertEquals("stopped", tunnel.describe().get("state"));
            tunnel.serverAnswered();
            assertTrue(tunnel.awaitRunning(Duration.ofSeconds(5)));
            Map<String, Object> seen = Map.of();
            // Polls up to 50 times, 100 ms apart (about 5 s), expiring the cache each round so
            // describe asks playit again; only Boolean.FALSE ends the loop, so a missing claimed
            // key keeps it going.
            for (int i = 0; i < 50 && !Boolean.FALSE.equals(seen.get("claimed")); i++) {
                Thread.sleep(100);
                expireCache();
                seen = tunnel.describe();
            }
            assertEquals(false, seen.get("claimed"), seen::toString);
            assertEquals("running", seen.get("state"));
            assertEquals(PlayitTunnel.HELP_URL, seen.get("help"));
            String log = Files.readString(dir.resolve("logs/tunnel.log"));
            // The tunnel log must record the daemon start and name the secret file's path.
            assertTrue(log.contains("playitd started") && log.contains("secret " + secret), log);

            // Once a secret key file exists, the next fresh probe reports the claim as unknown
            // instead of unclaimed.
            Files.writeString(secret, "secret_key = \"x\"\n");
            expireCache();
            assertEquals("unknown", tunnel.describe().get("claim"), "no longer unclaimed once the secret is there");

            // stop ends the daemon, which the socket file's removal confirms; a fresh probe then
            // finds it not running.
            tunnel.stop();
            assertEquals(TunnelSupervisor.State.STOPPED, tunnel.state());
            assertFalse(Files.exists(dir.resolve("playit.sock")), "the daemon is gone");
            expireCache();
            assertFalse(tunnel.probe().running());
        } finally {
            // Stopping again in finally ends the daemon even when an assertion fails, so stop must
            // tolerate being called twice.
            tunnel.stop();
        }
    }

    @Test
    void readsPlayitStatusByItsTextBeforeItsExitCode() {
        // The first interpret argument is whether playit is installed; when it is false the probe
        // is all false, even for Running text. In these cases the text decides running, not the
        // exit code: exit 0 with a no-socket message is still not running. The fourth field is
        // true only for the recognised not-running, WaitingForSecret and Running texts.
        Optional<Boolean> none = Optional.empty();
        assertEquals(new Probe(true, Claim.UNKNOWN, false, true),
                PlayitTunnel.interpret(true, new Outcome(0, "The playit service is not running.\n"), none));
        String noSocket = "Could not connect to the playit service (no socket)\n";
        assertEquals(new Probe(true, Claim.UNKNOWN, false, false),
                PlayitTunnel.interpret(true, new Outcome(0, noSocket), none));
        assertEquals(new Probe(true, Claim.UNCLAIMED, true, true), PlayitTunnel.interpret(true,
                new Outcome(0, "WaitingForSecret: this agent is not claimed yet; visit x\n"), none));
        assertEquals(new Probe(true, Claim.UNKNOWN, true, true),
                PlayitTunnel.interpret(true, new Outcome(0, "Running: tunnel ready at a:25565\n"), none));
        // Exit code -1, which runCommand returns on a timeout, gives a probe with nothing known.
        assertEquals(new Probe(true, Claim.UNKNOWN, false, false),
                PlayitTunnel.interpret(true, new Outcome(-1, ""), none));
        assertEquals(new Probe(false, Claim.UNKNOWN, false, false),
                PlayitTunnel.interpret(false, new Outcome(0, "Running"), none));
        // A known service state replaces only running.
        assertEquals(new Probe(true, Claim.UNKNOWN, true, false),
                PlayitTunnel.interpret(true, new Outcome(0, noSocket), Optional.of(true)));

        // parseServiceState reads the STATE line: RUNNING gives true, STOPPED gives false, a
        // pending state gives empty, and a nonzero exit code gives empty whatever the text says.
        assertEquals(Optional.of(true), PlayitTunnel.parseServiceState(
                new Outcome(0, "SERVICE_NAME: playitd\n        STATE              : 4  RUNNING\n")));
        assertEquals(Optional.of(false), PlayitTunnel.parseServiceState(new Outcome(0, "STATE : 1  STOPPED")));
        assertEquals(Optional.empty(), PlayitTunnel.parseServiceState(new Outcome(0, "STATE : 2  START_PENDING")));
        assertEquals(Optional.empty(), PlayitTunnel.parseServiceState(new Outcome(1060, "STATE : 4  RUNNING")));
    }

    @Test
    void theServiceIsStartedOnceUntilStoppedAndAFailedStartNeedsAttention(@TempDir Path dir) {
        // ran records each call's subcommand (argv index 1); startCode and status are one-element
        // arrays so the lambda sees values the test changes later.
        List<String> ran = new ArrayList<>();
        int[] startCode = {1};
        String[] status = {"The playit service is not running."};
        PlayitTunnel tunnel = new PlayitTunnel(Path.of("playit"), null, false, dir.resolve("playit.toml"),
                dir.resolve("playit.sock"), dir, new RotatingLog(dir.resolve("logs"), "tunnel"),
                (kind, sentence, fields) -> events.add(kind), clock, (argv, timeout) -> {
                    ran.add(argv.get(1));
                    // status answers with the current text, and every other subcommand returns
                    // startCode.
                    return argv.get(1).equals("status") ? new Outcome(0, status[0]) : new Outcome(startCode[0], "");
                });
        // The first serverAnswered probes, finds the service not running and starts it; the start
        // exits 1, which raises tunnel_needs_attention.
        tunnel.serverAnswered();
        assertEquals(List.of("status", "start"), ran);
        assertEquals(List.of("tunnel_needs_attention"), events);
        assertEquals("needs_attention", tunnel.describe().get("state"));
        // Another serverAnswered runs status again but does not retry the failed start.
        tunnel.serverAnswered();
        assertEquals(List.of("status", "start", "status"), ran, "one start until stop");
        // describe within the TTL reuses the last probe, so no command runs.
        tunnel.describe();
        assertEquals(3, ran.size(), "the probe is cached");

        // stop resets the one-start rule: with startCode now 0, the next serverAnswered starts the
        // service again and reports tunnel_started.
        tunnel.stop();
        startCode[0] = 0;
        tunnel.serverAnswered();
        assertEquals(List.of("status", "start", "status", "start"), ran);
        assertEquals("tunnel_started", events.get(1));
        // WaitingForSecret counts as running, so after a fresh probe no start follows: five
        // commands in all, the last a status.
        status[0] = "WaitingForSecret: not claimed";
        expireCache();
        tunnel.serverAnswered();
        assertEquals(5, ran.size(), "a running service is not started again");
        assertEquals(Map.of("state", "running", "claimed", false), Map.of("state", tunnel.describe().get("state"),
                "claimed", tunnel.describe().get("claimed")));
        assertTrue(TunnelSupervisorTest.read(dir.resolve("logs/tunnel.log")).contains("not claimed yet"));

        // With a null playit program no command runs at all, and describe reports installed as
        // false.
        PlayitTunnel missing = new PlayitTunnel(null, null, false, dir.resolve("playit.toml"),
                dir.resolve("playit.sock"), dir, new RotatingLog(dir.resolve("logs"), "tunnel"),
                (kind, sentence, fields) -> events.add(kind), clock, (argv, timeout) -> {
                    throw new AssertionError("nothing runs without the playit program");
                });
        missing.serverAnswered();
        assertEquals(false, missing.describe().get("installed"));
    }

    @Test
    void awaitRunningAsksAgainAndAStalledCommandEndsAtItsTimeout(@TempDir Path dir) throws Exception {
        // polls counts calls: the first answers not running and later ones answer Running, so
        // awaitRunning succeeds only by asking again.
        int[] polls = {0};
        PlayitTunnel tunnel = new PlayitTunnel(Path.of("playit"), null, false, dir.resolve("playit.toml"),
                dir.resolve("playit.sock"), dir, new RotatingLog(dir.resolve("logs"), "tunnel"),
                (kind, sentence, fields) -> events.add(kind), clock, (argv, timeout) ->
                        new Outcome(0, polls[0]++ == 0 ? "The playit service is not running." : "Running"));
        assertTrue(tunnel.awaitRunning(Duration.ofSeconds(2)), "the service came up after the first poll");

        // sleep 30 with a 300 ms timeout must return Outcome(-1, "") early; the 10 s bound leaves
        // room for a slow machine.
        long began = System.nanoTime();
        assertEquals(new Outcome(-1, ""), PlayitTunnel.runCommand(List.of("sleep", "30"), Duration.ofMillis(300)));
        assertTrue(System.nanoTime() - began < Duration.ofSeconds(10).toNanos(), "the timeout applies");
    }
}
