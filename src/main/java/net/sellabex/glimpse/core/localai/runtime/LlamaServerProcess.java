package net.sellabex.glimpse.core.localai.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.sellabex.glimpse.core.localai.LocalAiSpec;

/**
 * Owns one `llama-server` child process.
 *
 * <p>It generates a private bearer key on each launch, binds to a loopback port
 * chosen from the OS, waits for {@code /health} to answer {@code 200},
 * supervises the process (restarting a few crashes inside a window with
 * backoff, failing closed after that), and kills the child on a shutdown hook
 * so the JVM exiting can't strand it.
 */
public final class LlamaServerProcess {

    /** Where the runtime is in its life. */
    public enum State {
        STOPPED,
        STARTING,
        READY,
        RESTARTING,
        FAILED
    }

    /** What to run and how. */
    public record Launch(
            Path serverBinary,
            Path model,
            Path runDir,
            int contextTokens,
            int gpuLayers,
            Duration startTimeout,
            Duration backoffBase,
            int maxRestarts,
            Duration restartWindow
    ) {
        /**
         * Only the durations get defaults; the int fields are used exactly as given.
         */
        public Launch {
            startTimeout = startTimeout == null ? Duration.ofSeconds(180) : startTimeout;
            backoffBase = backoffBase == null ? Duration.ofSeconds(1) : backoffBase;
            restartWindow = restartWindow == null ? Duration.ofMinutes(10) : restartWindow;
        }

        public static Launch standard(Path server, Path model, Path runDir) {
            // 16,384-token context, 99 GPU layers and 3 restarts; timeouts default to 180 s start,
            // 1 s backoff and a 10 min window.
            return new Launch(server, model, runDir, LocalAiSpec.CONTEXT_TOKENS, 99, null, null, 3, null);
        }
    }

    private final Launch launch;
    private final HttpClient http;
    private final Consumer<State> onState;
    private final Deque<Instant> restarts = new ArrayDeque<>();
    private final Object lock = new Object();

    /**
     * Volatile because state() and the supervisor read it without the lock.
     */
    private volatile State state = State.STOPPED;
    private volatile boolean stopping;
    private Process process;
    private int port;
    private String apiKey;
    private Path keyFile;
    private Thread shutdownHook;

    public LlamaServerProcess(Launch launch, Consumer<State> onState) {
        this.launch = launch;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        this.onState = onState == null ? s -> {} : onState;
    }

    public State state() {
        return state;
    }

    /** The loopback port the server is bound to (or will bind). */
    public int port() {
        return port;
    }

    /** The launch's private API key. */
    public String apiKey() {
        return apiKey;
    }

    /** The server's base URI once it is ready. */
    public URI baseUri() {
        return URI.create("http://127.0.0.1:" + port);
    }

    /** Starts the server and blocks until {@code /health} answers {@code 200}. */
    public void start() throws IOException {
        // Calling start() while the child is alive does nothing, not even a state change.
        synchronized (lock) {
            if (process != null && process.isAlive()) {
                return;
            }
            // Clears the flag a previous stop() set, so the supervisor below can restart this
            // launch.
            stopping = false;
            setState(State.STARTING);
            Files.createDirectories(launch.runDir());
            // Set before the child starts so the log pump has a file to append to from its first
            // line.
            logFile = launch.runDir().resolve("llama-server.log");
            try {
                startProcess();
            } catch (IOException e) {
                // A child that cannot be launched fails the start and leaves no key file behind.
                setState(State.FAILED);
                Files.deleteIfExists(keyFile);
                throw e;
            }
            if (!waitHealthy(launch.startTimeout())) {
                killProcess();
                setState(State.FAILED);
                throw new IOException("llama-server did not become ready within "
                        + launch.startTimeout().toSeconds() + " s");
            }
            setState(State.READY);
            // Each launch gets its own supervisor. One left from before a stop() returns by itself
            // once it finds its child or itself replaced.
            supervisor = Thread.ofPlatform().daemon().name("corvus-llama-supervisor")
                    .start(this::supervise);
            if (shutdownHook == null) {
                shutdownHook = new Thread(this::killProcess, "corvus-llama-shutdown");
                try {
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                } catch (IllegalStateException alreadyStopping) {
                    // JVM is already shutting down; nothing more to arrange.
                    killProcess();
                }
            }
        }
    }

    /** Stops the server and kills the child. Idempotent. */
    public void stop() {
        synchronized (lock) {
            // Set before the kill so the supervisor, woken by this exit, returns instead of
            // restarting.
            stopping = true;
            killProcess();
            setState(State.STOPPED);
            if (shutdownHook != null) {
                try {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                } catch (IllegalStateException ignored) {
                    // Shutting down; the hook may already be gone.
                }
                // Cleared so the next start() registers a fresh hook.
                shutdownHook = null;
            }
        }
    }

    /** Whether the child process is alive. */
    public boolean isAlive() {
        Process p = process;
        return p != null && p.isAlive();
    }

    /** The native process id, or -1 when no child is running. */
    public long pid() {
        Process p = process;
        return p != null && p.isAlive() ? p.pid() : -1;
    }

    /** Whether {@code /health} answers 200 right now. */
    public boolean healthy() {
        // Port 0 means no launch has picked a port yet.
        if (!isAlive() || port == 0) {
            return false;
        }
        try {
            HttpResponse<Void> response = http.send(
                    HttpRequest.newBuilder(baseUri().resolve("/health")).timeout(Duration.ofSeconds(3)).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return response.statusCode() == 200;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private Thread supervisor;

    private void startProcess() throws IOException {
        // A fresh key every launch, so a restart never reuses the previous one.
        this.apiKey = newKey();
        this.keyFile = launch.runDir().resolve("api-key");
        // createFile fails on an existing file, so any key file from an earlier launch is removed
        // first.
        Files.deleteIfExists(keyFile);
        Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        Files.writeString(keyFile, apiKey, StandardCharsets.UTF_8);
        // The OS picks the port; the probe socket is already closed when the child binds it.
        this.port = freeLoopbackPort();

        // Loopback only, the key read from the owner-only key file, and a
        // modest verbose level for the diagnostic log.
        List<String> command = new ArrayList<>(List.of(
                launch.serverBinary().toAbsolutePath().toString(),
                "-m", launch.model().toAbsolutePath().toString(),
                "-c", String.valueOf(launch.contextTokens()),
                "-ngl", String.valueOf(launch.gpuLayers()),
                "--host", "127.0.0.1",
                "--port", String.valueOf(port),
                "--jinja",
                "--no-webui",
                "--parallel", "1",
                "--cache-ram", "512",
                "--api-key-file", keyFile.toAbsolutePath().toString(),
                "-lv", "2"));
        // stderr is merged into stdout so the single pump thread drains both, and the child never
        // blocks on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command)
                // Run from the folder that holds the server binary.
                .directory(launch.serverBinary().toAbsolutePath().getParent().toFile())
                .redirectErrorStream(true);
        this.process = builder.start();
        // The pump keeps this Process even after a restart replaces the field.
        Process started = process;
        // The child gets no input; close its stdin right away.
        started.getOutputStream().close();
        Thread pump = new Thread(() -> pumpLog(started), "corvus-llama-log");
        pump.setDaemon(true);
        pump.start();
    }

    private boolean waitHealthy(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadline) {
            // A child that died during startup fails at once instead of polling until the
            // deadline.
            if (!isAlive()) {
                return false;
            }
            if (healthy()) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Watches the child and restarts it on an unexpected exit, within the cap. */
    private void supervise() {
        // Each start() runs a new supervisor, and crashes before that start do not count.
        synchronized (restarts) {
            restarts.clear();
        }
        while (!stopping) {
            Process current = this.process;
            if (current == null) {
                return;
            }
            try {
                // Blocks until the child exits, whether it crashed or was killed.
                current.onExit().get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ignored) {
                // Treated like a normal exit.
            }
            // An exit caused by stop() ends supervision here, and so does a start() since then,
            // which replaced the child and this supervisor. Read under the lock both of them hold.
            synchronized (lock) {
                if (stopping || process != current || supervisor != Thread.currentThread()) {
                    return;
                }
            }
            setState(State.RESTARTING);
            Instant now = Instant.now();
            // Sliding window: the current crash is counted, and crashes older than restartWindow
            // are dropped. With the standard launch, a fourth crash within 10 minutes ends in
            // FAILED.
            synchronized (restarts) {
                restarts.addLast(now);
                while (!restarts.isEmpty() && restarts.peekFirst().isBefore(now.minus(launch.restartWindow()))) {
                    restarts.removeFirst();
                }
                if (restarts.size() > launch.maxRestarts()) {
                    setState(State.FAILED);
                    return;
                }
                int attempt = restarts.size();
                try {
                    // Backoff is base << attempt, with the shift capped at 6 and the result at 60
                    // s. With a 1 s base, attempts 1, 2 and 3 sleep 2, 4 and 8 s. The sleep holds
                    // only the restarts monitor, so stop() can run meanwhile.
                    Thread.sleep(Math.min(60_000, launch.backoffBase().toMillis() << Math.min(attempt, 6)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // stop() and start() may have run during the backoff, so this is checked again.
            synchronized (lock) {
                if (stopping || process != current || supervisor != Thread.currentThread()) {
                    return;
                }
                try {
                    startProcess();
                } catch (IOException e) {
                    killProcess();
                    setState(State.FAILED);
                    return;
                }
                // A restart that never becomes healthy is final; the supervisor returns and does
                // not retry.
                if (!waitHealthy(launch.startTimeout())) {
                    killProcess();
                    setState(State.FAILED);
                    return;
                }
                setState(State.READY);
            }
        }
    }

    /** Maximum bytes of server log Corvus writes (later lines are not written). */
    private static final long LOG_CAP_BYTES = 1_000_000;
    private static final Pattern KEEP_LOG_LINE = Pattern.compile(
            "(?i)(error|warn|fail|crash|abort|listen|loaded|ready|exit|out of memory|metal|vulkan|cuda|device|ctx|unsupported|invalid|signal)");
    private Path logFile;
    private long logBytes;

    /** The server log file. */
    public Path logFile() {
        return logFile;
    }

    /**
     * Pumps only whitelisted diagnostic lines from the child's combined output to
     * the log file: errors, load progress, device info, context size, signals —
     * and never any line that can carry an agent prompt or response.
     */
    private void pumpLog(Process p) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The key is read per line, so after a restart the current launch's key is the one
                // filtered out.
                String kept = keepForLog(line, apiKey);
                if (kept != null) {
                    appendLog(kept);
                }
            }
        } catch (IOException ignored) {
            // The process ended; the supervisor notices on its own.
        }
    }

    /**
     * Synchronized because an old pump and a new pump may both append around a restart.
     */
    private synchronized void appendLog(String line) {
        if (logFile == null || logBytes > LOG_CAP_BYTES) {
            return;
        }
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(logFile, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            logBytes += bytes.length;
        } catch (IOException ignored) {
            logBytes = Long.MAX_VALUE; // disk trouble; stop trying, never fail the child
        }
    }

    /**
     * Whitelist filter for the server log. Returns the line to keep, or
     * {@code null} to drop it — anything that looks like message content (a body
     * field, a prompt echo) or that does not match a diagnostic keyword is
     * dropped, so no prompt or response can reach the log file. Overlong lines
     * are truncated to bound the write volume.
     */
    static String keepForLog(String line, String key) {
        if (line == null || line.isBlank()) {
            return null;
        }
        // Never echo the launch's own bearer key.
        if (key != null && !key.isEmpty() && line.contains(key)) {
            return null;
        }
        // A JSON request/response body can carry a prompt or the model's
        // reasoning — drop it outright, even if it also matches a keyword.
        String lower = line.toLowerCase(Locale.ROOT);
        // The checks are case-insensitive and match anywhere in the line. Any mention of "prompt"
        // is dropped, even from a diagnostic line.
        if (lower.contains("\"messages\"") || lower.contains("\"content\"") || lower.contains("prompt")) {
            return null;
        }
        if (!KEEP_LOG_LINE.matcher(line).find()) {
            return null;
        }
        // A kept line is at most 243 chars: 240 plus "...".
        return line.length() > 240 ? line.substring(0, 240) + "..." : line;
    }

    private void killProcess() {
        Process p = this.process;
        if (p == null) {
            return;
        }
        // Polite termination first, then a forced kill after 5 s, so this can block about 10 s.
        // When interrupted, it kills forcibly without waiting.
        if (p.isAlive()) {
            p.destroy();
            try {
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    p.waitFor(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroyForcibly();
            }
        }
        // A null field tells the supervisor and the status methods that no child exists.
        this.process = null;
        try {
            if (keyFile != null) {
                // The key file is removed with the child, so the key does not outlive its launch.
                Files.deleteIfExists(keyFile);
            }
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    private void setState(State next) {
        // The state is stored before the callback runs, so state() is current even if the callback
        // throws.
        state = next;
        try {
            onState.accept(next);
        } catch (RuntimeException ignored) {
            // A reporting failure must not disturb the supervision loop.
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh 256-bit URL-safe key for this launch. */
    private static String newKey() {
        // 32 bytes encode to 43 unpadded base64url chars.
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    /** Asks the OS for a free port on loopback. */
    static int freeLoopbackPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
