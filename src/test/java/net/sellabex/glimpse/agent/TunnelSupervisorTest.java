/*
 * Tests the tunnel supervisor, which starts a tunnel command once the server answers, restarts it
 * after crashes with growing pauses, gives up after too many crashes within a window, and stops
 * with the server. The first test goes through AgentRuntime with a real shell command; the others
 * build a supervisor directly through supervisor(), whose process factory counts starts and lets
 * the first crashes processes exit 3 at once. Events, pauses and starts are instance fields
 * written from the supervisor's callbacks and read by the test, hence the copy-on-write lists;
 * JUnit makes a new instance per test, so each starts empty.
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A13 in command mode through the runtime, and the supervisor's restart, give-up and stop rules. */
class TunnelSupervisorTest {

    /**
     * Polls up to 300 times with 100 ms sleeps, about 30 s, then checks once more so a timeout
     * fails with the given message.
     */
    static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    @Test
    void commandTunnelFollowsTheManagedServer(@TempDir Path dir) throws Exception {
        StandIns.serverFolder(dir);
        Path file = Files.writeString(dir.resolve("corvus-agent.json"), """
                {"mode": "managed", "serverDir": ".", "brands": ["cherry"], "listenPort": 0, "serverCommand": %s}
                """.formatted(Jsonify.write(StandIns.minecraftCommand())));
        AgentRuntime rt = new AgentRuntime(AgentConfig.load(file), file, dir.resolve(".corvus"), Clock.systemUTC(),
                line -> { }, InputStream.nullInputStream(), true, () -> { });
        try {
            // The command writes the shell's pid to tunnel.pid, prints tunnel-up, then execs
            // sleep, so the recorded pid is that of the sleeping process checked later.
            rt.changeSettings(Map.of("tunnelMode", "command",
                    "tunnelCommand", List.of("sh", "-c", "echo $$ > tunnel.pid; echo tunnel-up; exec sleep 60")));
            assertTrue(rt.startServer("test"));
            // monitorTick is called on each poll because the tunnel starts only after the monitor
            // finds the server answering.
            await(() -> {
                rt.monitorTick();
                return rt.tunnel().state() == TunnelSupervisor.State.RUNNING;
            }, "the tunnel starts once the server answers");
            Path log = dir.resolve(".corvus/logs/tunnel.log");
            await(() -> Files.exists(log) && read(log).contains("tunnel-up"), "the tunnel's output is logged");
            String status = new ControlApi(rt).status().json();
            assertTrue(status.contains("\"tunnel\":{\"kind\":\"command\"") && status.contains("\"state\":\"running\""),
                    status);
            // Taken before the stop so the test can watch that very process end.
            ProcessHandle tunnel = ProcessHandle.of(Long.parseLong(read(dir.resolve("tunnel.pid")).trim())).orElseThrow();

            assertTrue(rt.stopServer("test"));
            await(() -> !rt.control().isRunning(), "the server stops");
            assertEquals(TunnelSupervisor.State.STOPPED, rt.tunnel().state());
            // The state is already STOPPED, but the process may take longer to exit, hence the
            // wait.
            await(() -> !tunnel.isAlive(), "the tunnel process stops with the server");
        } finally {
            rt.close();
        }
    }

    /**
     * Returns empty text when the file is missing or unreadable, so polls can call it before the
     * file exists.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** A clock the test moves by hand. */
    static final class Hand extends Clock {
        /**
         * volatile because a pause callback may move it while another thread reads it.
         */
        volatile Instant now = Instant.parse("2026-01-01T00:00:00Z");

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public java.time.ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            // Ignores the zone and returns itself, so every reader shares the one hand-moved
            // instant.
            return this;
        }
    }

    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Duration> pauses = new CopyOnWriteArrayList<>();
    final List<List<String>> starts = new CopyOnWriteArrayList<>();

    /** A supervisor whose first {@code crashes} processes exit 3 at once; later ones keep running. */
    TunnelSupervisor supervisor(boolean enabled, int crashes, Clock clock, Path dir, Runnable onPause) {
        // Each event is recorded by its kind, with :gaveUp added when its fields hold a gaveUp
        // key; the first pause is 5 s, and the tests expect it to double up to 60.
        return new TunnelSupervisor(enabled, List.of("tunnel"), dir,
                new RotatingLog(dir.resolve("logs"), "tunnel"), clock,
                (kind, sentence, fields) -> events.add(kind + (fields.containsKey("gaveUp") ? ":gaveUp" : "")),
                Duration.ofSeconds(5), d -> {
                    // Pauses are recorded, never slept; onPause lets a test move its clock
                    // instead.
                    pauses.add(d);
                    onPause.run();
                }, (cmd, wd) -> {
                    starts.add(cmd);
                    // Starts numbered above crashes keep running; earlier ones exit 3 at once.
                    // With crashes 2, starts 1 and 2 exit and start 3 stays up.
                    String script = starts.size() > crashes ? "echo up; exec sleep 60" : "exit 3";
                    return new ProcessBuilder("sh", "-c", script).directory(wd.toFile()).redirectErrorStream(true)
                            .start();
                });
    }

    @Test
    void restartsWithGrowingPausesThenGivesUpUntilStartedByHand(@TempDir Path dir) throws Exception {
        TunnelSupervisor s = supervisor(true, 100, new Hand(), dir, () -> { });
        s.serverAnswered();
        await(() -> s.state() == TunnelSupervisor.State.GAVE_UP, "gives up after repeated crashes");
        // Six crashes with pauses of 5, 10, 20, 40 and 60 s between them, then the sixth crash
        // ends in a give-up event.
        assertEquals(List.of(5L, 10L, 20L, 40L, 60L), pauses.stream().map(Duration::toSeconds).toList());
        assertEquals(6, starts.size());
        assertEquals("tunnel_crashed:gaveUp", events.get(events.size() - 1));

        // A give-up ignores both serverAnswered and stop; only startByHand resets it.
        s.serverAnswered();
        assertEquals(6, starts.size(), "a give-up holds against the server answering");
        s.stop();
        assertEquals(TunnelSupervisor.State.GAVE_UP, s.state(), "a stop does not reopen a give-up");

        pauses.clear();
        // startByHand grants a new crash budget: six more starts and five more pauses, again
        // ending in GAVE_UP.
        s.startByHand();
        await(() -> s.state() == TunnelSupervisor.State.GAVE_UP && starts.size() == 12, "a fresh budget of crashes");
        assertEquals(5, pauses.size());
    }

    @Test
    void crashesOutsideTheWindowNoLongerCount(@TempDir Path dir) throws Exception {
        Hand clock = new Hand();
        // Each crash comes eleven minutes after the one before, so the budget never runs out.
        TunnelSupervisor s = supervisor(true, 8, clock, dir,
                () -> clock.now = clock.now.plus(TunnelSupervisor.RESTART_WINDOW).plusSeconds(60));
        s.serverAnswered();
        // Eight crashing starts, then the ninth keeps running; since no crash counts against the
        // window, every pause stays at the first 5 s.
        await(() -> starts.size() == 9 && s.state() == TunnelSupervisor.State.RUNNING, "keeps restarting");
        s.stop();
        assertFalse(events.contains("tunnel_crashed:gaveUp"));
        assertTrue(pauses.stream().allMatch(d -> d.toSeconds() == 5), pauses::toString);
    }

    @Test
    void aRequestedStopIsNoCrashAndADisabledTunnelNeverStarts(@TempDir Path dir) throws Exception {
        TunnelSupervisor s = supervisor(true, 0, Clock.systemUTC(), dir, () -> { });
        s.serverAnswered();
        // True with a zero wait because the process was already running once serverAnswered
        // returned.
        assertTrue(s.awaitRunning(Duration.ZERO));
        s.serverAnswered();
        assertEquals(1, starts.size(), "a running tunnel is not started twice");
        await(() -> read(dir.resolve("logs/tunnel.log")).contains("up"), "the output is logged");
        s.stop();
        assertEquals(TunnelSupervisor.State.STOPPED, s.state());
        // Gives a late exit time to show up; only started and stopped may appear, so a requested
        // stop is not reported as a crash.
        Thread.sleep(300);
        assertEquals(List.of("tunnel_started", "tunnel_stopped"), events);
        assertEquals(1, starts.size());
        s.serverAnswered();
        // After a plain stop, unlike a give-up, the next serverAnswered starts the tunnel again.
        assertEquals(2, starts.size(), "a stopped tunnel starts again when the server answers");
        s.stop();

        // A disabled supervisor ignores serverAnswered, refuses startByHand with IOException and
        // never reports running; starts stays at 2.
        TunnelSupervisor off = supervisor(false, 0, Clock.systemUTC(), dir, () -> { });
        off.serverAnswered();
        assertEquals(TunnelSupervisor.State.DISABLED, off.state());
        assertThrows(java.io.IOException.class, off::startByHand);
        assertFalse(off.awaitRunning(Duration.ofMillis(500)));
        assertEquals(2, starts.size());
    }
}
