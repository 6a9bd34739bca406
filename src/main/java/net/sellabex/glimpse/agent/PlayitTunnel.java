package net.sellabex.glimpse.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code playit} flavour of the {@link Tunnel} seam.
 *
 * <p>Where a {@code playitd} daemon path is given on a non-Windows host, the daemon is run under a
 * {@link TunnelSupervisor}. Otherwise the installed playit service is used: its state is read from
 * {@code playit status} (and, on Windows, from {@code sc.exe query}), and it is started once with
 * {@code playit start} when the server answers and the service is not running. A start that fails
 * resolves to a "needs attention" state and an event rather than an exception.
 *
 * <p>{@code playit status} is read by its text before its exit code, since an exit code of 0 can
 * still come with a report that the service is not running.
 */
public final class PlayitTunnel implements Tunnel {

    /**
     * Shown in the log and returned by describe() as the place to claim an agent.
     */
    public static final String HELP_URL = "https://playit.gg/account/tunnels";
    public static final String SERVICE_NAME = "playitd";

    /** The {@code kind} reported by {@link #describe()}. */
    private static final String MODE_PLAYIT_NAME = "playit";

    /**
     * A probe is reused for this long, so state() and describe() can report a start or stop up to
     * 30 seconds late unless invalidate() clears the cache first.
     */
    static final Duration PROBE_TTL = Duration.ofSeconds(30);
    static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(20);

    /** What {@code playit status} prints when the service is down. */
    static final String SEEN_SERVICE_STOPPED = "The playit service is not running.";
    /** What it prints when it cannot reach the service at all. */
    static final String SEEN_CANNOT_CONNECT = "Could not connect to the playit service";

    /** Status text that marks a playit agent which has not been claimed yet. */
    static final String SEEN_WAITING_FOR_SECRET = "WaitingForSecret";

    /** The event sentence for a playit the agent could not start. */
    static final String NEEDS_ATTENTION_SENTENCE =
            "playit could not be started by Corvus; open playit once, or start it as an administrator";

    @FunctionalInterface
    public interface Exec {
        /** Run {@code argv} (the program first), capturing its combined output and exit code. */
        Outcome run(List<String> argv, Duration timeout) throws IOException;
    }

    public record Outcome(int code, String output) {}

    /** What {@code playit status} revealed about the claim. */
    public enum Claim { CLAIMED, UNCLAIMED, UNKNOWN }

    /**
     * {@code claim} is {@link Claim#UNKNOWN} whenever {@code playit status} did not say the agent
     * is unclaimed; this class never guesses a claim.
     *
     * <p>{@code reachable} is whether the CLI reached the playit service.
     */
    public record Probe(boolean installed, Claim claim, boolean running, boolean reachable) {}

    private final Path cli;
    private final Path secretPath;
    private final boolean windows;
    /** Present when this host runs {@code playitd} directly; null otherwise. */
    private final TunnelSupervisor daemon;
    private final RotatingLog log;
    private final EventSink events;
    private final Clock clock;
    private final Exec exec;

    private final Object lock = new Object();
    private boolean startAttempted;
    private boolean needsAttention;
    private Probe cached;
    private Instant cachedAt;

    public PlayitTunnel(Path cli, Path daemonPath, boolean windows, Path secretPath, Path socketPath,
            Path workingDir, RotatingLog log, EventSink events, Clock clock, Exec exec) {
        this.cli = cli;
        this.secretPath = secretPath;
        this.windows = windows;
        this.log = log;
        this.events = events;
        this.clock = clock;
        this.exec = exec;
        // A daemon is only supervised off Windows and when a path was given; otherwise this tunnel
        // drives the installed service, and the daemon path is ignored.
        this.daemon = windows || daemonPath == null
                ? null
                : new TunnelSupervisor(true,
                List.of(daemonPath.toString(), "--secret-path", secretPath.toString(),
                        "--socket-path", socketPath.toString()),
                workingDir, log, clock, events);
    }

    /** The {@code playit} client, if it is installed. */
    public static Optional<Path> findCli() {
        return findProgram(MODE_PLAYIT_NAME, windows());
    }

    /** {@code playitd}, if it is installed. */
    public static Optional<Path> findDaemon() {
        return findProgram("playitd", windows());
    }

    /** The default location of playit's secret file on this platform. */
    public static Path defaultSecretPath() {
        if (windows()) {
            String base = System.getenv().getOrDefault("ProgramData", "C:\\ProgramData");
            return Path.of(base, "playit_gg", "playit.toml");
        }
        return Path.of(System.getProperty("user.home"), ".config", "playit_gg", "playit.toml");
    }

    // ----- probing -----

    public Probe probe() {
        // The lock covers only the cache, not the commands, so two callers past a stale cache may
        // both run status; the later result is the one kept.
        synchronized (lock) {
            // invalidate() clears only cached, so a cleared cache always forces a fresh probe even
            // though cachedAt is still set.
            if (cached != null && cachedAt != null && clock.instant().isBefore(cachedAt.plus(PROBE_TTL))) {
                return cached;
            }
        }
        Probe probe;
        if (cli == null) {
            probe = new Probe(false, Claim.UNKNOWN, false, false);
        } else {
            Outcome status;
            try {
                status = exec.run(List.of(cli.toString(), "status"), COMMAND_TIMEOUT);
            } catch (IOException e) {
                // A launch failure or interruption reads as exit -1 with no text, which
                // interpret() treats as installed but unreachable and not running.
                status = new Outcome(-1, "");
            }
            // Only Windows asks sc.exe; elsewhere the status text alone decides running.
            Optional<Boolean> service = windows ? serviceRunning() : Optional.empty();
            probe = interpret(true, status, service);
        }
        synchronized (lock) {
            cached = probe;
            cachedAt = clock.instant();
        }
        return probe;
    }

    /**
     * How to read {@code playit status}, pure so it can be tested against captured output.
     *
     * <p>The text is asked first on purpose. Exit 0 is not good news from this program. A known
     * service state, when given, overrides {@code running}.
     */
    static Probe interpret(boolean installed, Outcome status, Optional<Boolean> serviceRunning) {
        // The checks below are ordered: the cannot-connect text wins over any exit code, and the
        // stopped text wins over exit 0. Only UNCLAIMED or UNKNOWN come out of here, never
        // CLAIMED.
        if (!installed) return new Probe(false, Claim.UNKNOWN, false, false);
        String text = status.output() == null ? "" : status.output();
        String lower = text.toLowerCase(Locale.ROOT);

        Probe base;
        if (text.contains(SEEN_CANNOT_CONNECT)) {
            // Reached the CLI and not the service.
            base = new Probe(true, Claim.UNKNOWN, false, false);
        } else if (status.code() == 0 && text.contains(SEEN_SERVICE_STOPPED)) {
            // The CLI reached the service and was told it is down, so it is reachable but not
            // running.
            base = new Probe(true, Claim.UNKNOWN, false, true);
        } else if (status.code() == 0) {
            // Reached the service; only an explicit unclaimed marker in the text sets the claim.
            boolean unclaimed = lower.contains(SEEN_WAITING_FOR_SECRET.toLowerCase(Locale.ROOT))
                    || lower.contains("not claimed");
            base = new Probe(true, unclaimed ? Claim.UNCLAIMED : Claim.UNKNOWN, true, true);
        } else {
            base = new Probe(true, Claim.UNKNOWN, false, false);
        }
        // A known service state replaces only running. For example, cannot-connect text with
        // sc.exe saying RUNNING gives running true and reachable false.
        return serviceRunning.map(r -> new Probe(base.installed(), base.claim(), r, base.reachable()))
                .orElse(base);
    }

    /**
     * Whether {@code sc.exe query} reports the service running: true for RUNNING, false for
     * STOPPED, and empty for a failed query or any other state.
     */
    static Optional<Boolean> parseServiceState(Outcome sc) {
        // A failed query gives empty, which leaves running to the status text.
        if (sc == null || sc.code() != 0) return Optional.empty();
        // Takes the word after the numeric state code on a line such as "STATE : 4 RUNNING"; only
        // the first STATE line counts.
        Matcher m = Pattern.compile("STATE\\s*:\\s*\\d+\\s+(\\w+)").matcher(sc.output());
        if (!m.find()) return Optional.empty();
        return switch (m.group(1)) {
            case "RUNNING" -> Optional.of(true);
            case "STOPPED" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    private Optional<Boolean> serviceRunning() {
        try {
            return parseServiceState(exec.run(List.of("sc.exe", "query", SERVICE_NAME), COMMAND_TIMEOUT));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // ----- the Tunnel seam -----

    @Override
    public void serverAnswered() {
        // Without a CLI nothing is started, not even a supervised daemon.
        if (cli == null) return;
        if (daemon != null) {
            daemon.serverAnswered();
            return;
        }
        Probe p = probe();
        if (p.claim() == Claim.UNCLAIMED) {
            log.append("playit is not claimed yet; open " + HELP_URL + " to claim it.");
        }
        // A service that is already up is never restarted and does not use up the one start
        // attempt.
        if (p.running()) return; // the service is already up
        // Only one start is tried until stop() resets the flag. The flag is set under the lock
        // before the command runs, so concurrent callers cannot both run start.
        synchronized (lock) {
            if (startAttempted) return;
            startAttempted = true;
        }
        try {
            Outcome out = exec.run(List.of(cli.toString(), "start"), COMMAND_TIMEOUT);
            // The cached probe predates the start, so it is dropped whether the start worked or
            // not.
            invalidate();
            if (out.code() == 0) {
                events.record("tunnel_started", "playit service was started.",
                        Map.of("mode", "service"));
            } else {
                // A failed start is reported as an event and a flag, never as an exception to the
                // caller.
                needsAttention(out.code());
            }
        } catch (IOException e) {
            invalidate();
            needsAttention(-1);
        }
    }

    /**
     * The flag stays set until stop(), and describe() shows it in place of the real state.
     */
    private void needsAttention(int exitCode) {
        synchronized (lock) {
            needsAttention = true;
        }
        events.record("tunnel_needs_attention", NEEDS_ATTENTION_SENTENCE,
                Map.of("exitCode", String.valueOf(exitCode)));
    }

    private void invalidate() {
        synchronized (lock) {
            cached = null;
        }
    }

    @Override
    public void stop() {
        if (daemon != null) daemon.stop();
        // The playit service itself is left running; only this tunnel's own bookkeeping is reset.
        synchronized (lock) {
            // Clearing both flags lets the next serverAnswered() try one more start.
            startAttempted = false;
            needsAttention = false;
        }
    }

    @Override
    public boolean awaitRunning(Duration timeout) throws InterruptedException {
        if (daemon != null) return daemon.awaitRunning(timeout);
        // Without a daemon, poll the service state until it reports running or the timeout passes.
        long deadline = System.nanoTime() + timeout.toNanos();
        // Only the first pass may use the cached probe, and an uncached probe can take up to
        // COMMAND_TIMEOUT, so this can return up to that much past the timeout.
        while (state() != TunnelSupervisor.State.RUNNING) {
            // The deadline is checked after the state, so a zero timeout still checks the state
            // once.
            if (System.nanoTime() > deadline) return false;
            TimeUnit.MILLISECONDS.sleep(250);
            // The next pass asks playit again rather than re-reading the probe taken before the
            // wait.
            invalidate();
        }
        return true;
    }

    @Override
    public TunnelSupervisor.State state() {
        if (daemon != null) return daemon.state();
        return probe().running()
                ? TunnelSupervisor.State.RUNNING
                : TunnelSupervisor.State.STOPPED;
    }

    @Override
    public RotatingLog log() {
        return log;
    }

    /**
     * What a dashboard needs to show this tunnel.
     *
     * <p>{@code claimed} is true, false, or null when the claim is unknown.
     */
    public Map<String, Object> describe() {
        Probe p = probe();
        boolean attention;
        synchronized (lock) {
            attention = needsAttention;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", MODE_PLAYIT_NAME);
        out.put("installed", p.installed());
        out.put("claimed", p.claim() == Claim.CLAIMED
                ? Boolean.TRUE : p.claim() == Claim.UNCLAIMED ? Boolean.FALSE : null);
        out.put("claim", p.claim().name().toLowerCase(Locale.ROOT));
        // needs_attention hides the running or stopped state until stop() clears it.
        out.put("state", attention ? "needs_attention" : state().name().toLowerCase(Locale.ROOT));
        // No public address is known to this class, so it is always null.
        out.put("address", null);
        out.put("help", HELP_URL);
        return out;
    }

    // ----- the real process boundary -----

    public static Outcome runCommand(List<String> command, Duration timeout) throws IOException {
        // ServerCommands adapts the command line for the platform before it is launched.
        Process process = new ProcessBuilder(ServerCommands.forProcess(command, windows()))
                .redirectErrorStream(true)
                .start();
        // Output is read on its own thread, so a command that stalls with its output open still
        // meets the timed wait below.
        CompletableFuture<byte[]> output = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try {
                output.complete(process.getInputStream().readAllBytes());
            } catch (IOException e) {
                output.completeExceptionally(e);
            }
        }, "corvus-agent-command-output");
        reader.setDaemon(true);
        reader.start();
        try {
            long deadline = System.nanoTime() + timeout.toNanos();
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                // A timed-out command looks the same as one that failed to launch: -1 with no
                // output.
                return new Outcome(-1, "");
            }
            // Something the command left behind may still hold its output open; the same deadline
            // applies.
            byte[] bytes = output.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            return new Outcome(process.exitValue(), new String(bytes, StandardCharsets.UTF_8));
        } catch (TimeoutException e) {
            return new Outcome(-1, "");
        } catch (ExecutionException e) {
            throw (IOException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption is restored on the thread and surfaces as IOException, so callers need
            // only one catch.
            throw new IOException("interrupted", e);
        }
    }

    private static boolean windows() {
        return ServerCommands.isWindows();
    }

    private static Optional<Path> findProgram(String name, boolean windows) {
        String exe = windows ? name + ".exe" : name;
        if (windows) {
            String programFiles = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
            // The standard Windows install location is tried before PATH, and it is not checked
            // for being executable.
            Path installed = Path.of(programFiles, "playit_gg", "bin", exe);
            if (Files.isRegularFile(installed)) return Optional.of(installed);
        }
        String path = System.getenv().getOrDefault("PATH", "");
        // Blank PATH entries are skipped, so the current directory is never searched.
        List<String> dirs = new ArrayList<>();
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isBlank()) dirs.add(dir);
        }
        for (String dir : dirs) {
            Path candidate = Path.of(dir, exe);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
