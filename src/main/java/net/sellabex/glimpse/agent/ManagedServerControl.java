package net.sellabex.glimpse.agent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.sellabex.glimpse.core.agentsetup.StatusPing;

/**
 * Owns the server process. It starts it, watches the status ping (STARTING until the first
 * answer, RUNNING after), stops it with a stop line first and a kill second, passes the
 * agent's console input through to the server, and restarts the server after an unexpected
 * exit, within a limit. An exit the agent asked for, or that a console stop asked for, is not
 * restarted.
 */
public final class ManagedServerControl implements ServerControl, WorldBackup.SaveControl {

    /** Where the server stands, as the status surface phrases it. */
    public enum ServerState {
        STOPPED, STARTING, RUNNING, STOPPING, CRASHED, EXTERNAL
    }

    /** Hears every server output line; must be cheap and must not throw. */
    @FunctionalInterface
    public interface OutputListener {
        void line(String line);
    }

    static final Duration KILL_GRACE = Duration.ofSeconds(10);
    static final Duration RESTART_DELAY = Duration.ofSeconds(10);
    static final int MAX_RESTARTS = 3;
    static final Duration RESTART_WINDOW = Duration.ofMinutes(10);
    private static final Duration PING_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration OUTPUT_DRAIN = Duration.ofSeconds(2);
    /**
     * Charset of the server's pipes and the console: the platform's native encoding, UTF-8 when
     * that is not set or not supported.
     */
    static final Charset PIPE = pipeCharset();

    /**
     * An unknown or unsupported name throws here. The fallback keeps class loading from failing.
     */
    private static Charset pipeCharset() {
        try {
            return Charset.forName(System.getProperty("native.encoding", "UTF-8"));
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * One running server: the process, its stdin, and why it ended. The stop flags belong to
     * the child, so a fresh server never inherits the stop intent of the one before it.
     */
    private static final class Child {
        final Process process;
        final Writer stdin;
        /** True once the agent asked this server to stop; such an exit is expected. */
        volatile boolean askedByAgent;
        /**
         * True once a console "stop" line was passed through. Such an exit is not restarted.
         * Written by the console pump, read by the watcher.
         */
        volatile boolean askedByConsole;
        /** The output pump; the watcher drains it before judging the exit. */
        volatile Thread output;

        Child(Process process) {
            this.process = process;
            this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), PIPE));
        }
    }

    /** Output listeners; CopyOnWriteArrayList — the output pump reads while others add. */
    private final List<OutputListener> outputListeners = new CopyOnWriteArrayList<>();
    /** Guards the count of completed saves seen in the output. */
    private final Object saveLock = new Object();
    /**
     * This count only ever grows. The output pump increments it and awaitSave waits for it to pass
     * a previous value.
     */
    private int savedMarks;

    private final AgentConfig config;
    private final Consumer<String> log;
    private final Duration stopTimeout;
    private final Duration killGrace;
    private final Duration restartDelay;
    private final Clock clock;
    private final IntConsumer exit;
    private final EventSink events;
    private final boolean daemonMode;

    private final Object lock = new Object();
    private final List<Instant> restarts = new ArrayList<>();
    /** Written under {@link #lock}, read without it. */
    private volatile Child current;
    /** The sync's running flag; false until one is attached. */
    private volatile BooleanSupplier syncRunning = () -> false;
    /**
     * Set by close(). A restart sleeping in onExit checks it and does not start a new server.
     */
    private volatile boolean closing;
    /**
     * Reset on every start and set by the first successful ping, so state() reports STARTING until
     * the server answers.
     */
    private volatile boolean answered;
    /**
     * True only while stop() runs, which makes state() report STOPPING.
     */
    private volatile boolean stopping;
    private volatile boolean crashed;
    /**
     * True while a foreign server answers on this folder's status port: set when a start
     * refused to collide, cleared when the agent itself starts or stops a server.
     */
    private volatile boolean external;
    /**
     * True while the agent wants a server alive: set by {@link #start()}, cleared by
     * {@link #stop()}.
     */
    private volatile boolean wanted;

    public ManagedServerControl(AgentConfig config, Consumer<String> log, InputStream console) {
        this(config, log, console, EventSink.none(), false);
    }

    public ManagedServerControl(AgentConfig config, Consumer<String> log, InputStream console,
                                EventSink events, boolean daemonMode) {
        this(config, log, console, Duration.ofSeconds(config.stopTimeoutSeconds()), KILL_GRACE,
                RESTART_DELAY, Clock.systemUTC(), System::exit, events, daemonMode);
    }

    /** Injectable waits, clock and exit. */
    ManagedServerControl(AgentConfig config, Consumer<String> log, InputStream console,
                         Duration stopTimeout, Duration killGrace, Duration restartDelay,
                         Clock clock, IntConsumer exit) {
        this(config, log, console, stopTimeout, killGrace, restartDelay, clock, exit,
                EventSink.none(), false);
    }

    ManagedServerControl(AgentConfig config, Consumer<String> log, InputStream console,
                         Duration stopTimeout, Duration killGrace, Duration restartDelay,
                         Clock clock, IntConsumer exit, EventSink events, boolean daemonMode) {
        this.config = config;
        this.log = log;
        this.stopTimeout = stopTimeout;
        this.killGrace = killGrace;
        this.restartDelay = restartDelay;
        this.clock = clock;
        this.exit = exit;
        this.events = events;
        this.daemonMode = daemonMode;
        // The console pump lives as long as this object and serves whichever child is current. As
        // a daemon it does not keep the JVM alive.
        Thread passThrough = new Thread(() -> passThrough(console), "corvus-agent-console");
        passThrough.setDaemon(true);
        passThrough.start();
    }

    /** Wire the sync's running flag in. */
    public void attachSyncState(BooleanSupplier running) {
        this.syncRunning = running;
    }

    @Override
    public void start() throws IOException {
        // Holding the lock keeps a restart from onExit and a retryIfExternal from starting two
        // servers at once.
        synchronized (lock) {
            // wanted is set even when the start is refused, so retryIfExternal can try again
            // later.
            wanted = true;
            Child existing = current;
            if (existing != null && existing.process.isAlive()) {
                log.accept("The server is already running; it is not started a second time.");
                return;
            }
            if (foreignServerAnswers()) {
                refuseBecauseOfForeignServer();
                return;
            }
            external = false;
            List<String> configured = ServerCommands.withWorkingJava(
                    config.serverCommand(), ServerCommands::probeMajor, ServerCommands.ownJava());
            // This is a reference comparison. A different list means the command was rewritten to
            // use the agent's own Java.
            if (configured != config.serverCommand()) {
                log.accept("The java on the PATH is missing or older than Java 25, so the"
                        + " server is started with the agent's own Java.");
            }
            List<String> command = ServerCommands.forProcess(configured, ServerCommands.isWindows());
            log.accept("Starting the server with: " + describe(configured));
            Process process = new ProcessBuilder(command)
                    .directory(config.serverDir().toFile())
                    .redirectErrorStream(true)
                    .start();
            Child child = new Child(process);
            answered = false;
            crashed = false;
            // The output pump is attached to the child before the watcher starts, so the watcher
            // can always join it.
            Thread output = daemon("corvus-agent-server-output", () -> copyOutput(process));
            child.output = output;
            current = child;
            output.start();
            daemon("corvus-agent-server-watch", () -> watch(child)).start();
            events.record("server_started", "The server process was started.",
                    Map.of("pid", String.valueOf(process.pid())));
        }
    }

    @Override
    public void stop() throws IOException {
        // These flags are cleared even when no server runs, so a pending foreign-server retry
        // stops too.
        wanted = false;
        external = false;
        Child child = current;
        if (child == null || !child.process.isAlive()) {
            return;
        }
        // The child is flagged before the stop line is sent, so the watcher treats the exit as
        // expected and onExit returns at once.
        child.askedByAgent = true;
        stopping = true;
        try {
            stopChild(child);
        } finally {
            // stopping is cleared even when stopChild throws, so state() does not stay STOPPING.
            stopping = false;
        }
    }

    private void stopChild(Child child) throws IOException {
        log.accept("Stopping the server: sending it \"stop\".");
        boolean sent = writeLine(child, "stop");
        if (sent && waitFor(child.process, stopTimeout)) {
            log.accept("The server has stopped.");
            events.record("server_stopped", "The server stopped when the agent asked it to.",
                    Map.of("how", "asked"));
            return;
        }
        log.accept("The server did not stop within " + stopTimeout.toSeconds()
                + " seconds, so it had to be killed.");
        // The descendants are captured while the parent lives. Once it dies they may no longer be
        // listed under it.
        List<ProcessHandle> tree = child.process.descendants().toList();
        tree.forEach(ProcessHandle::destroy);
        child.process.destroy();
        // Escalation goes from the stop line and stopTimeout, to destroy and killGrace, to
        // destroyForcibly and 5 seconds. It throws only if the tree is still alive after all
        // three.
        if (waitFor(child.process, killGrace) && tree.stream().noneMatch(ProcessHandle::isAlive)) {
            log.accept("The server has been stopped (it had to be killed).");
            events.record("server_stopped", "The server had to be killed after the stop timeout.",
                    Map.of("how", "killed"));
            return;
        }
        tree.forEach(ProcessHandle::destroyForcibly);
        child.process.destroyForcibly();
        if (waitFor(child.process, Duration.ofSeconds(5)) && tree.stream().noneMatch(ProcessHandle::isAlive)) {
            log.accept("The server has been stopped (it had to be killed).");
            events.record("server_stopped", "The server had to be killed after the stop timeout.",
                    Map.of("how", "killed"));
            return;
        }
        throw new IOException("the server process did not exit even after it was killed");
    }

    @Override
    public Optional<Integer> onlinePlayers() {
        Child child = current;
        if (child == null || !child.process.isAlive()) {
            return Optional.empty();
        }
        Optional<Integer> players = StatusPing.onlinePlayers(
                config.statusHost(), config.effectiveStatusPort(), PING_TIMEOUT);
        if (players.isPresent()) {
            answered = true;
        }
        return players;
    }

    /** Where the server stands: starting, running, stopping, crashed, external or stopped. */
    public ServerState state() {
        Child child = current;
        if (child == null || !child.process.isAlive()) {
            // External is reported only when this agent holds no live process.
            if (external) {
                return ServerState.EXTERNAL;
            }
            return crashed ? ServerState.CRASHED : ServerState.STOPPED;
        }
        if (stopping) {
            return ServerState.STOPPING;
        }
        return answered ? ServerState.RUNNING : ServerState.STARTING;
    }

    /**
     * Someone already runs a server in the folder: it answers the status ping within the
     * probe's timeout, but this agent holds no running process.
     */
    public boolean foreignServerAnswers() {
        return !isRunning() && foreignAnswers();
    }

    private boolean foreignAnswers() {
        return StatusPing.answers(config.statusHost(), config.effectiveStatusPort(),
                PING_TIMEOUT);
    }

    /** Record a refused start: show the operator, record the event once per episode. */
    private void refuseBecauseOfForeignServer() {
        // external is already true, so this episode was already logged and recorded.
        if (external) {
            return;
        }
        external = true;
        String sentence = "Another server already runs in this folder (port "
                + config.effectiveStatusPort() + "), so this agent did not start one.";
        log.accept(sentence);
        events.record("server_already_running", sentence,
                Map.of("port", String.valueOf(config.effectiveStatusPort())));
    }

    /**
     * Tries the start again while a foreign server was seen, a server is still wanted, no other
     * action is busy and this agent runs none.
     */
    public void retryIfExternal(boolean actionBusy) throws IOException {
        // A retry happens only while a foreign server was seen, a server is still wanted, nothing
        // else is busy and no own process runs.
        if (actionBusy || !external || !wanted || isRunning()) {
            return;
        }
        start();
    }

    /** Hear every server output line. Listeners must be cheap and must never throw. */
    public void addOutputListener(OutputListener listener) {
        outputListeners.add(listener);
    }

    @Override
    public void send(String command) throws IOException {
        Child child = current;
        if (child == null || !child.process.isAlive()) {
            throw new IOException("the server is not running");
        }
        if (!writeLine(child, command)) {
            throw new IOException("the server did not accept the command");
        }
    }

    @Override
    public boolean serverRunning() {
        return isRunning();
    }

    @Override
    public int savedMarks() {
        synchronized (saveLock) {
            return savedMarks;
        }
    }

    @Override
    public boolean awaitSave(int previous, Duration timeout) throws InterruptedException {
        // The deadline is fixed once, so wakeups do not extend the wait. Example: previous 3
        // returns true once the count reaches 4.
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (saveLock) {
            while (savedMarks <= previous) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(saveLock, left);
            }
            return true;
        }
    }

    public void close() {
        // closing is set before stopping, so a restart in progress does not bring the server back.
        closing = true;
        Child child = current;
        if (child == null || !child.process.isAlive()) {
            return;
        }
        try {
            stop();
        } catch (IOException e) {
            log.accept("The server could not be stopped cleanly on shutdown: " + e.getMessage());
        }
    }

    public boolean isRunning() {
        Child child = current;
        return child != null && child.process.isAlive();
    }

    Optional<Long> pid() {
        Child child = current;
        return child != null && child.process.isAlive()
                ? Optional.of(child.process.pid()) : Optional.empty();
    }

    /**
     * Runs on its own thread per child and judges the exit only after the output pump has drained.
     */
    private void watch(Child child) {
        int code;
        try {
            code = child.process.waitFor();
            // The join lets the last lines, including save marks, be processed before the exit is
            // reported. It waits at most OUTPUT_DRAIN.
            if (child.output != null) {
                child.output.join(OUTPUT_DRAIN.toMillis());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        log.accept("The server exited with code " + code + ".");
        if (!child.askedByAgent) {
            // Only an unasked exit counts as a crash. A console stop clears it, and an agent stop
            // leaves it unchanged.
            crashed = !child.askedByConsole;
        }
        onExit(child, code);
    }

    /**
     * The order matters: an agent stop is silent, a console stop ends the agent unless a sync
     * runs, and anything else is a crash.
     */
    private void onExit(Child child, int code) {
        if (child.askedByAgent) {
            return;
        }
        if (child.askedByConsole) {
            log.accept("The server was stopped from the console.");
            events.record("server_stopped", "The server was stopped from the console.",
                    Map.of("how", "console"));
            if (syncRunning.getAsBoolean()) {
                log.accept("A sync is in progress; it will start the server again when it is done.");
                return;
            }
            log.accept("The server is gone, so the agent closes too.");
            terminal(0);
            return;
        }
        log.accept("The server stopped unexpectedly (exit code " + code + ").");
        events.record("server_crashed", "The server stopped unexpectedly (exit code " + code + ").",
                Map.of("exitCode", String.valueOf(code)));
        if (!config.restartOnCrash()) {
            log.accept("restartOnCrash is off, so the server stays stopped."
                    + " Start the agent again to bring it back.");
            terminal(1);
            return;
        }
        if (syncRunning.getAsBoolean()) {
            // the running sync starts the server itself when it is done
            log.accept("A sync is in progress; it will start the server.");
            return;
        }
        // Only restarts within the last RESTART_WINDOW count. With MAX_RESTARTS 3 the fourth crash
        // in ten minutes gives up.
        synchronized (lock) {
            Instant now = clock.instant();
            Instant windowStart = now.minus(RESTART_WINDOW);
            restarts.removeIf(t -> t.isBefore(windowStart));
            if (restarts.size() >= MAX_RESTARTS) {
                log.accept("The server has stopped unexpectedly " + (MAX_RESTARTS + 1)
                        + " times within ten minutes. The agent gives up;"
                        + " the server stays stopped until it is started by hand.");
                events.record("server_crashed", "The server gave up after repeated crashes.",
                        Map.of("gaveUp", "true"));
                terminal(1);
                return;
            }
            restarts.add(now);
        }
        log.accept("Starting the server again in " + restartDelay.toSeconds() + " seconds.");
        try {
            Thread.sleep(restartDelay.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // close() or stop() may have run during the sleep. Starting now would outlive the shutdown
        // or undo the stop.
        if (closing || !wanted) {
            return;
        }
        try {
            // start() may still decline, if a server is already alive or a foreign server answers.
            start();
        } catch (IOException e) {
            log.accept("The server could not be started again: " + e.getMessage());
        }
    }

    /**
     * The server is gone for good. Without daemon mode the agent exits with the given code; in
     * daemon mode it stays up and only logs.
     */
    private void terminal(int code) {
        // exit is System::exit in production, so outside daemon mode this call ends the JVM.
        if (daemonMode) {
            log.accept("The agent stays up (daemon mode); the server state is reported by the API.");
            return;
        }
        exit.accept(code);
    }

    private void copyOutput(Process process) {
        // Server output, not ours: decode it as the server writes it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), PIPE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.accept("[server] " + line);
                // Every line containing this text counts as one completed save and wakes every
                // awaitSave.
                if (line.contains("Saved the game")) {
                    synchronized (saveLock) {
                        savedMarks++;
                        saveLock.notifyAll();
                    }
                }
                // Listeners run on the pump thread. A slow listener delays the log, and a throwing
                // one ends the pump.
                for (OutputListener listener : outputListeners) {
                    listener.line(line);
                }
            }
        } catch (IOException e) {
            log.accept("[server] (output stopped: " + e.getClass().getSimpleName() + ")");
        }
    }

    private void passThrough(InputStream console) {
        // Console input, not ours: read it as the terminal wrote it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(console, PIPE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Child child = current;
                if (child == null || !child.process.isAlive()) {
                    log.accept("No server is running, so \"" + line + "\" was not sent.");
                    continue;
                }
                // The flag is set before the line is written, so the watcher already sees it when
                // the server exits.
                if (line.trim().equalsIgnoreCase("stop")) {
                    child.askedByConsole = true;
                }
                writeLine(child, line);
            }
        } catch (IOException e) {
            log.accept("The console input stopped (" + e.getClass().getSimpleName() + ").");
        }
    }

    private boolean writeLine(Child child, String text) {
        try {
            // Locking on the child keeps a console line and the agent's stop line from mixing
            // within one line.
            synchronized (child) {
                child.stdin.write(text);
                child.stdin.write(System.lineSeparator());
                child.stdin.flush();
            }
            return true;
        } catch (IOException e) {
            log.accept("Could not write to the server (it has probably stopped already).");
            return false;
        }
    }

    private static boolean waitFor(Process process, Duration timeout) throws IOException {
        try {
            // An interrupt is turned into an IOException with the flag restored, so callers handle
            // a single exception type.
            return process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for the server to stop", e);
        }
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private static String describe(List<String> command) {
        // Only the executable is logged. Example: java -jar server.jar gives "java (+2
        // arguments)".
        return command.get(0) + (command.size() > 1 ? " (+" + (command.size() - 1) + " arguments)" : "");
    }
}
