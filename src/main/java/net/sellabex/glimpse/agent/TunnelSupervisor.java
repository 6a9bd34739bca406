package net.sellabex.glimpse.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Decides whether a tunnel runs, and restarts it when it dies unaided.
 * <p>
 * Whether the tunnel runs at all is decided by the {@code enabled} flag:
 * {@link #serverAnswered()} starts the process only when the flag is on and
 * nothing runs. A crash while enabled leads to a restart after a growing pause,
 * up to {@link #MAX_RESTARTS} times in {@link #RESTART_WINDOW}; after that the
 * supervisor gives up until the tunnel is started by hand. A stop the agent
 * asked for is never treated as a crash.
 */
public final class TunnelSupervisor implements Tunnel {

  /** How many crashes inside {@link #RESTART_WINDOW} the agent answers for itself. */
  public static final int MAX_RESTARTS = 5;

  /** The window the crash budget is counted in. */
  public static final Duration RESTART_WINDOW = Duration.ofMinutes(10);

  /** The longest pause between two restarts. */
  static final Duration MAX_BACKOFF = Duration.ofMinutes(1);

  /** The lifecycle of the supervised tunnel. */
  public enum State {
    DISABLED,
    STOPPED,
    RUNNING,
    RESTARTING,
    GAVE_UP
  }

  /**
   * What starting a process means; injected so the tests can hand out
   * recorded processes instead of spawning real ones.
   */
  @FunctionalInterface
  public interface Starter {
    Process start(List<String> command, Path workingDirectory) throws IOException;
  }

  /** How the supervisor waits; injected so the tests need not sleep. */
  @FunctionalInterface
  public interface Pause {
    void await(Duration duration) throws InterruptedException;
  }

  private final boolean enabled;
  private final List<String> command;
  private final Path workingDir;
  private final RotatingLog log;
  private final Starter starter;
  private final Clock clock;
  private final EventSink events;
  private final Duration baseBackoff;
  private final Pause pause;
  private final Object lock = new Object();
  private final List<Instant> crashes = new ArrayList<>();
  private Process process;
  private State state;
  private volatile boolean stopping;

  /**
   * Builds a supervisor that starts its processes with a fresh ProcessBuilder
   * (see {@link ServerCommands}), with standard error merged into the output.
   */
  public TunnelSupervisor(boolean enabled, List<String> command, Path workingDir,
      RotatingLog log, Clock clock, EventSink events) {
    this(enabled, command, workingDir, log, clock, events, Duration.ofSeconds(5),
        duration -> Thread.sleep(duration.toMillis()),
        (cmd, dir) -> new ProcessBuilder(ServerCommands.forProcess(cmd, ServerCommands.isWindows()))
        .directory(dir.toFile())
            .redirectErrorStream(true).start());
  }

  /** Takes the base backoff, the pause and the starter; visible for the tests. */
  TunnelSupervisor(boolean enabled, List<String> command, Path workingDir, RotatingLog log,
      Clock clock, EventSink events, Duration baseBackoff, Pause pause, Starter starter) {
    this.enabled = enabled;
    this.command = List.copyOf(command);
    this.workingDir = workingDir;
    this.log = log;
    this.clock = clock;
    this.events = events;
    this.baseBackoff = baseBackoff;
    this.pause = pause;
    this.starter = starter;
    // DISABLED is never left, since only start() sets RUNNING and both paths into it return or
    // throw when the flag is off.
    this.state = enabled ? State.STOPPED : State.DISABLED;
  }

  @Override
  public void serverAnswered() {
    synchronized (lock) {
      // A give-up holds until startByHand, and while RESTARTING the watcher owns the restart. The
      // lock is released before start(), which checks for RUNNING again under the lock.
      if (!enabled
          || state == State.RUNNING
          || state == State.GAVE_UP
          || state == State.RESTARTING) {
        return;
      }
    }
    try {
      start();
    } catch (IOException e) {
      // The state stays STOPPED here, so the next serverAnswered tries to start again.
      events.record(
          "tunnel_crashed",
          "The tunnel could not be started: " + e.getClass().getSimpleName(),
          Map.of("reason", "start"));
    }
  }

  /**
   * Starts the tunnel on the admin's hand, also after a give-up; the crash
   * budget starts afresh.
   *
   * @throws IOException when the tunnel is not enabled or the process cannot be spawned
   */
  public void startByHand() throws IOException {
    synchronized (lock) {
      if (!enabled) {
        throw new IOException("the tunnel is not enabled in the settings");
      }
      // There is no GAVE_UP check, so this also leaves a give-up, with an empty crash budget.
      crashes.clear();
    }
    start();
  }

  @Override
  public void stop() {
    Process running;
    synchronized (lock) {
      // This is set before the process is cleared, so the watcher of the killed process returns
      // without counting a crash. A watcher pausing for a restart also sees it and skips the
      // restart.
      stopping = true;
      running = process;
      process = null;
    }
    if (running != null && running.isAlive()) {
      // The children are taken while the parent is still alive, because once it dies they are no
      // longer listed as its descendants.
      List<ProcessHandle> tree = running.descendants().toList();
      tree.forEach(ProcessHandle::destroy);
      running.destroy();
      try {
        // There is a 10 second grace for a clean exit before the whole tree is killed forcibly.
        if (!running.waitFor(10, TimeUnit.SECONDS)) {
          tree.forEach(ProcessHandle::destroyForcibly);
          running.destroyForcibly();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      events.record("tunnel_stopped", "The tunnel was stopped.", Map.of());
    }
    synchronized (lock) {
      // GAVE_UP and DISABLED are kept, so a stop does not reopen a given-up tunnel to
      // serverAnswered.
      if (state == State.RUNNING || state == State.RESTARTING) {
        state = State.STOPPED;
      }
    }
  }

  @Override
  public boolean awaitRunning(Duration timeout) throws InterruptedException {
    Duration waited = Duration.ZERO;
    Duration step = Duration.ofMillis(250);
    while (state() != State.RUNNING) {
      // Only the pauses asked for are counted, not wall time. A zero timeout returns false at once
      // unless the tunnel is already running.
      if (waited.compareTo(timeout) >= 0) return false;
      pause.await(step);
      waited = waited.plus(step);
    }
    return true;
  }

  @Override
  public State state() {
    synchronized (lock) {
      return state;
    }
  }

  public boolean enabled() {
    return enabled;
  }

  @Override
  public RotatingLog log() {
    return log;
  }

  private void start() throws IOException {
    Process started;
    synchronized (lock) {
      // Spawning under the lock keeps serverAnswered and startByHand from starting two processes.
      if (state == State.RUNNING) return;
      // This clears an earlier stop, so the new process's watcher counts its crashes again.
      stopping = false;
      started = starter.start(command, workingDir);
      process = started;
      state = State.RUNNING;
    }
    log.append("---- tunnel started at " + clock.instant());
    events.record("tunnel_started", "The tunnel was started.", Map.of());
    // The output must be drained, or the process can block on a full pipe. Daemon threads keep
    // neither thread from ending the JVM.
    Thread output = new Thread(() -> copy(started), "corvus-agent-tunnel-output");
    output.setDaemon(true);
    output.start();
    Thread watcher = new Thread(() -> watch(started), "corvus-agent-tunnel-watch");
    watcher.setDaemon(true);
    watcher.start();
  }

  private void watch(Process started) {
    int code;
    try {
      code = started.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }
    synchronized (lock) {
      // A stop we asked for, or a stale watcher of a replaced process, is
      // no outage.
      if (stopping || started != process) return;
      process = null;
    }
    events.record(
        "tunnel_crashed",
        "The tunnel stopped unexpectedly (exit code " + code + ").",
        Map.of("exitCode", String.valueOf(code)));
    Instant now = clock.instant();
    long backoffSeconds;
    synchronized (lock) {
      // Crashes older than RESTART_WINDOW no longer count against the budget.
      crashes.removeIf(t -> t.isBefore(now.minus(RESTART_WINDOW)));
      // Five crashes already in the window means the sixth gives up; process stays null.
      if (crashes.size() >= MAX_RESTARTS) {
        state = State.GAVE_UP;
        events.record(
            "tunnel_crashed",
            "The tunnel crashed too often and the agent gave up on it; start it by hand.",
            Map.of("gaveUp", "true"));
        return;
      }
      crashes.add(now);
      state = State.RESTARTING;
      // The pause doubles per crash in the window and is capped at MAX_BACKOFF. With a 5 s base:
      // 5, 10, 20, 40, then 60 (80 capped).
      backoffSeconds =
          Math.min(MAX_BACKOFF.toSeconds(), baseBackoff.toSeconds() * (1L << (crashes.size() - 1)));
    }
    try {
      pause.await(Duration.ofSeconds(backoffSeconds));
      // A stop during the pause prevents the restart. The check and the start share the lock, so
      // a stop cannot fall between them.
      synchronized (lock) {
        if (!stopping) start();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      synchronized (lock) {
        // A spawn that fails on restart gives up instead of retrying.
        state = State.GAVE_UP;
      }
      events.record(
          "tunnel_crashed",
          "The tunnel could not be restarted: " + e.getClass().getSimpleName(),
          Map.of("gaveUp", "true"));
    }
  }

  private void copy(Process started) {
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        log.append(line);
      }
    } catch (IOException e) {
      // A read failure ends the copy; it is noted once in the log.
      log.append("(tunnel output stopped: " + e.getClass().getSimpleName() + ")");
    }
  }
}
