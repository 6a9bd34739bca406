package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.manifest.HaliaCreature;
import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.tiers.Tiers;
import net.sellabex.glimpse.core.version.VersionComparator;

/**
 * The agent itself: the server actions, the backups, the update checks, the difficulty and the
 * spawn locks, wired together.
 *
 * <p>Each action method returns whether it was accepted.
 *
 * <p>{@link #startMonitor} starts the monitor beat, every {@link #MONITOR_PERIOD}, and the
 * whitelist timer.
 */
public final class AgentRuntime {

  /** How long the agent waits for the tunnel once the server stands again. */
  static final Duration TUNNEL_WAIT = Duration.ofSeconds(60);

  /** How often the monitor beats. */
  static final Duration MONITOR_PERIOD = Duration.ofSeconds(15);

  private final AgentConfig config;
  private final Path configFile;
  private final Path corvusDir;
  private final Clock clock;
  private final Consumer<String> log;
  private final EventJournal journal;
  private final RotatingLog tunnelLog;
  private final InputStream console;
  private final boolean daemon;
  private final Runnable exitAction;
  private final Instant startedAt;

  private final ActionGate gate = new ActionGate();
  private final ExecutorService actions = daemonExecutor();
  private final AtomicBoolean forcePending = new AtomicBoolean(false);
  private volatile boolean forceNow;

  private final ManagedServerControl control;
  private final WorldBackup backups;
  private final SyncEngine engine;
  private final SyncRunner runner;

  private volatile AgentSettings settings;
  private volatile Tunnel tunnel;
  private volatile String boot;
  private volatile Instant lastBackupAt;
  private volatile boolean playersSinceBackup;
  private volatile String currentAction;
  private volatile Instant serverUpSince;
  /** Whether the skipped-because-another-server-runs note was already told for this stretch. */
  private volatile boolean externalSkipNoted;

  // --- The difficulty -----------------------------------------------------------------------

  /**
   * What the last difficulty change did.
   *
   * <p>“running” is a change in flight. “failed” leaves the settings as they stood, because
   * {@link #changeTiers} saves them only once the world config was written. “applied” carries the
   * sentence of what the world was set to.
   */
  public record DifficultyChange(String from, String to, String state, String sentence, Instant at) {}

  /** A change refused on its own terms; its message is the operator's answer. */
  static final class DifficultyRefused extends RuntimeException {
    private static final long serialVersionUID = 1L;

    DifficultyRefused(String sentence) {
      super(sentence);
    }
  }

  private volatile DifficultyChange lastDifficulty;

  /**
   * When the agent last stamped XHard's config itself.
   *
   * <p>{@link #adoptInGameTiers} adopts only a {@code changedAt} stamp later than this, so the
   * agent's own writes are not read back as outside changes.
   */
  private volatile Instant ownTiersWrittenAt;

  /** The lock the site published, kept in a file so it survives a restart. */
  private volatile Manifest.DifficultyLock knownLock;
  /** Whether a lock held at the last check, so its end is journaled once. */
  private volatile boolean lockWasActive;

  /** The spawn lock the site last published; {@code null} until one is seen. */
  private volatile Manifest.SpawnLock knownSpawnLock;
  /** The Halia creatures the manifest names; the bundled list until the first read. */
  private volatile List<HaliaCreature> knownCreatures = HaliaCreature.BUNDLED;
  /** Whether the spawn lock held at the last check, so its start and end are journaled once. */
  private volatile boolean spawnLockWasActive;

  /** The whitelist sync; {@link #startMonitor} schedules it. */
  private final WhitelistSync whitelist;
  private volatile WhitelistStatus whitelistStatus =
      new WhitelistStatus(null, List.of(), null);
  private volatile ScheduledExecutorService whitelistTimer;

  /**
   * The last whitelist sync: when it last succeeded, the names it last added, and its last error.
   */
  public record WhitelistStatus(Instant lastSyncAt, List<String> lastAdded, String lastError) {}

  /** Reads the settings and the saved locks, and wires the server control, backups and sync engine. */
  public AgentRuntime(AgentConfig config, Path configFile, Path corvusDir, Clock clock,
      Consumer<String> log, InputStream console, boolean daemon, Runnable exitAction)
      throws IOException {
    this.config = config;
    this.configFile = configFile;
    this.corvusDir = corvusDir;
    this.clock = clock;
    this.log = log;
    this.console = console;
    this.daemon = daemon;
    this.exitAction = exitAction;
    this.startedAt = clock.instant();

    this.journal = new EventJournal(corvusDir, clock);
    this.tunnelLog = new RotatingLog(corvusDir.resolve("logs"), "tunnel");
    this.settings = AgentSettings.read(configFile);
    this.knownLock = readSavedLock(corvusDir);
    this.knownSpawnLock = readSavedSpawnLock(corvusDir);

    EventSink events = journal::record;
    this.control = new ManagedServerControl(config, log, console, events, daemon);
    this.backups = new WorldBackup(config.serverDir(), clock);
    control.addOutputListener(line -> {
      // A join is detected from the server's console output line.
      if (line.contains("joined the game")) {
        noteJoin();
      }
    });
    this.tunnel = newTunnel(settings);
    this.engine = new SyncEngine(config, new ConfiguredManifestSource(config.manifestUrl()),
        new HttpDownloader(), new TunnelAwareServer(), clock, log, Thread::sleep, hooks(), events);
    // The runner shares the action gate.
    this.runner = new SyncRunner(this::syncOnce, gate);
    // The schedule resumes from the newest backup on disk, so a restart does not make a backup due
    // at once.
    this.lastBackupAt = backups.newest().map(WorldBackup.Entry::madeAt).orElse(null);
    this.whitelist = new WhitelistSync(WhitelistSync.httpTransport(), clock, journal::record, log);
  }

  // --- The views the skins read -------------------------------------------------------------

  public ManagedServerControl control() {
    return control;
  }

  public SyncRunner runner() {
    return runner;
  }

  public EventJournal journal() {
    return journal;
  }

  public RotatingLog tunnelLog() {
    return tunnelLog;
  }

  public AgentSettings settings() {
    return settings;
  }

  public AgentConfig config() {
    return config;
  }

  public Path corvusDir() {
    return corvusDir;
  }

  public boolean daemon() {
    return daemon;
  }

  public Clock clock() {
    return clock;
  }

  public Instant startedAt() {
    return startedAt;
  }

  public Tunnel tunnel() {
    return tunnel;
  }

  /** The boot phase being shown; {@code null} clears it. */
  public void setBoot(String phase) {
    this.boot = phase;
  }

  public Optional<String> boot() {
    return Optional.ofNullable(boot);
  }

  public WorldBackup backups() {
    return backups;
  }

  public Optional<Instant> lastBackupAt() {
    return Optional.ofNullable(lastBackupAt);
  }

  public Optional<String> currentAction() {
    return Optional.ofNullable(currentAction);
  }

  public ActionGate gate() {
    return gate;
  }

  // --- The monitor thread -------------------------------------------------------------------

  /** Starts the monitor thread and the whitelist timer. */
  public void startMonitor() {
    Thread monitor = new Thread(this::monitorLoop, "corvus-agent-monitor");
    monitor.setDaemon(true);
    monitor.start();

    // The timer thread is a daemon too; close shuts it down.
    ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "corvus-agent-whitelist");
      thread.setDaemon(true);
      return thread;
    });
    this.whitelistTimer = timer;
    // With a fixed delay the first sync comes one PERIOD after start, and a slow sync pushes back
    // the next. toSeconds drops any part below a second.
    timer.scheduleWithFixedDelay(this::whitelistTick, WhitelistSync.PERIOD.toSeconds(),
        WhitelistSync.PERIOD.toSeconds(), TimeUnit.SECONDS);
  }

  /** The last whitelist sync's result; empty before the first sync. */
  public WhitelistStatus whitelistStatus() {
    return whitelistStatus;
  }

  /** One whitelist sync, if one is due and the server runs: the timer calls this. */
  public void whitelistTick() {
    try {
      AgentSettings s = settings;
      // Nothing is synced while the sync is off or the server is not RUNNING, STARTING included.
      if (!s.whitelistSyncEnabled() || control.state() != ManagedServerControl.ServerState.RUNNING) {
        return;
      }
      Instant now = clock.instant();
      if (!whitelist.due(now)) {
        return;
      }
      WhitelistSync.Outcome outcome = whitelist.syncOnce(s, control::send);
      // A sync that added nobody keeps the names of the last one that did.
      List<String> lastAdded =
          outcome.added().isEmpty() ? whitelistStatus.lastAdded() : outcome.added();
      // lastSyncAt moves only on success; a failure keeps the last good time but records its
      // error.
      whitelistStatus = new WhitelistStatus(
          outcome.ok() ? now : whitelistStatus.lastSyncAt(), lastAdded, outcome.error());
    } catch (RuntimeException e) {
      // The beat goes on: a failure must not end the timer.
      log.accept("The whitelist sync had a problem (" + e.getClass().getSimpleName()
          + "); it goes on.");
    }
  }

  /** A player joined: the idle skip of the scheduled backup no longer applies. */
  void noteJoin() {
    playersSinceBackup = true;
  }

  /** The server is up and counting since this instant; absent while it stands still. */
  public Optional<Instant> serverUpSince() {
    return Optional.ofNullable(serverUpSince);
  }

  // --- The actions --------------------------------------------------------------------------

  public boolean startServer(String who) {
    return submit("start", who, () -> {
      // A start while running is not a failure: it logs a line and the action ends normally.
      if (control.isRunning()) {
        log.accept("The server is already running.");
        return;
      }
      control.start();
    });
  }

  public boolean stopServer(String who) {
    return submit("stop", who, () -> {
      // The tunnel goes down before the server.
      tunnel.stop();
      control.stop();
    });
  }

  public boolean restartServer(String who) {
    return submit("restart", who, () -> {
      // Restart does not start the tunnel again; the monitor beat's serverAnswered brings it back
      // once the server runs.
      tunnel.stop();
      if (control.isRunning()) {
        control.stop();
      }
      control.start();
    });
  }

  public boolean backupNow(String who) {
    // The refusal comes before the gate, so no action_requested line is journaled for it.
    if (refusedForExternal("backup", who, false)) {
      return false;
    }
    return submit("backup", who, () -> backupLocked("requested by " + who));
  }

  public boolean updateNow(String who) {
    if (refusedForExternal("update", who, false)) {
      return false;
    }
    // A requested check may install even with auto-update off; forcePending carries that to the run.
    forcePending.set(true);
    // forcePending is set before tryStart, so a run that begins at once already finds it. A
    // refused start clears it again; otherwise the next run of any kind would install as if it had
    // been requested.
    if (!runner.tryStart(actions)) {
      forcePending.set(false);
      return false;
    }
    journal.record("action_requested", "The update was requested by " + who + ".",
        Map.of("action", "update", "who", who));
    return true;
  }

  public boolean restoreBackup(String who, String id) {
    if (refusedForExternal("restore", who, false)) {
      return false;
    }
    return submit("restore", who, () -> {
      tunnel.stop();
      if (control.isRunning()) {
        control.stop();
      }
      // the current world is backed up first, unpruned so the backup being restored is kept
      backupLocked("taken before restoring " + id, false);
      // The restore runs only after the pre-restore backup succeeded; a failed backup throws and
      // ends the action here.
      backups.restore(id);
      journal.record("backup_restored", "The world was restored from backup " + id + ".",
          Map.of("id", id));
      control.start();
    });
  }

  /** Stops the tunnel, then the server, then the agent. */
  public boolean shutdown(String who) {
    return submit("shutdown", who, () -> {
      tunnel.stop();
      if (control.isRunning()) {
        control.stop();
      }
      journal.record("action_requested", "The agent was shut down by " + who + ".",
          Map.of("action", "shutdown", "who", who));
      // The journal line is written before exitAction, which may end the process.
      exitAction.run();
    });
  }

  // --- The difficulty -----------------------------------------------------------------------

  /** What the last change did, if one was asked for. */
  public Optional<DifficultyChange> lastDifficulty() {
    return Optional.ofNullable(lastDifficulty);
  }

  /**
   * Sets the difficulty to one of the six entries, mapped onto a strength.
   *
   * <p>Returns whether the change was accepted; it runs as an action and may still fail.
   */
  public boolean setDifficulty(String who, String target) {
    if (!AgentSettings.DIFFICULTIES.contains(target)) {
      throw new AgentConfigException(
          "difficulty must be peaceful, easy, normal, hard, xhard or pro (was \"" + target + "\")");
    }
    // A difficulty maps to a strength only; the null spawn rate keeps the stored one.
    return setTiers(who, Tiers.migrateDifficulty(target).id, null);
  }

  /**
   * Sets the tiers. Either side may be {@code null}: a missing side keeps the one stored.
   */
  public boolean setTiers(String who, String strength, String spawnRate) {
    // Unknown names throw on the caller's thread, before the gate is taken, so nothing is
    // journaled as requested.
    Tiers.Strength s = strength == null ? settings.effectiveStrength()
        : Tiers.Strength.of(strength).orElseThrow(() -> new AgentConfigException(
              AgentSettings.STRENGTH_RULE + " (was \"" + strength + "\")"));
    Tiers.SpawnRate r = spawnRate == null ? settings.effectiveSpawnRate()
        : Tiers.SpawnRate.of(spawnRate).orElseThrow(() -> new AgentConfigException(
              AgentSettings.SPAWN_RATE_RULE + " (was \"" + spawnRate + "\")"));
    // During an active lock a strength below the minimum is raised to it, and the journal says so.
    Tiers.Strength min = minStrength().orElse(null);
    // atLeast hands back the minimum when s is below it, and s itself otherwise. With no lock, min
    // is null and s comes back unchanged.
    Tiers.Strength clamped = s.atLeast(min);
    // A clamp can only happen while a lock is active, so activeLock() is expected to be present in
    // the lines below.
    if (clamped != s) {
      journal.record("strength_clamped",
          "A change to " + s.label + " asked for by " + who + " was raised to " + clamped.label
              + ": during the event " + clamped.label + " is the minimum until "
              + activeLock().orElseThrow().until() + ".",
          Map.of("asked", s.id, "to", clamped.id, "until", activeLock().orElseThrow().until().toString()));
    }
    // The tiers were validated and clamped above; the world is written only inside the action.
    return submit("difficulty", who, () -> changeTiers(who, clamped, r));
  }

  /** The strength the active event demands, if one is active. */
  public Optional<Tiers.Strength> minStrength() {
    return activeLock().map(l -> Tiers.Strength.of(l.level()).orElse(Tiers.EVENT_DEFAULT_STRENGTH));
  }

  /**
   * Writes the strength keys for a settings file that has none yet, raised to the event minimum
   * when one holds.
   *
   * <p>Returns whether the change was applied.
   */
  public boolean switchDifficultyOnUpgrade() throws IOException {
    if (settings.strengthKeyPresent()) {
      return false; // already stored
    }
    Tiers.Strength target = settings.effectiveStrength().atLeast(minStrength().orElse(null));
    // An IOException here can only come from saving the settings; failures in applying the tiers
    // end up in lastDifficulty instead.
    changeTiers("the upgrade to agent 5.5", target, settings.effectiveSpawnRate());
    return lastDifficulty != null && "applied".equals(lastDifficulty.state());
  }

  /** Today in UTC, the day a lock is compared against. */
  LocalDate todayUtc() {
    // Lock dates are compared in UTC, whatever the machine's zone.
    return LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
  }

  // --- The difficulty lock ------------------------------------------------------------------

  /** The lock holding today, however it was learned; absent with none, or one that has lapsed. */
  public Optional<Manifest.DifficultyLock> activeLock() {
    Manifest.DifficultyLock lock = knownLock;
    return lock != null && lock.activeOn(todayUtc()) ? Optional.of(lock) : Optional.empty();
  }

  /** The last lock the site published, lapsed or not; absent before the first one was seen. */
  public Optional<Manifest.DifficultyLock> knownLock() {
    return Optional.ofNullable(knownLock);
  }

  static Path lockFile(Path corvusDir) {
    return corvusDir.resolve("difficulty-lock.json");
  }

  /** The last lock the site published; absent before the first one, or when it no longer reads. */
  static Manifest.DifficultyLock readSavedLock(Path corvusDir) {
    Path file = lockFile(corvusDir);
    try {
      // A missing file is no lock; the file exists only while the site publishes one.
      if (!Files.isRegularFile(file)) {
        return null;
      }
      Map<String, Object> m = MiniJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
      // A missing key becomes the string "null", which LocalDate.parse rejects. The catch then
      // returns null, so a partial file reads as no lock.
      return new Manifest.DifficultyLock(
          String.valueOf(m.get("level")),
          LocalDate.parse(String.valueOf(m.get("from"))),
          LocalDate.parse(String.valueOf(m.get("until"))));
    } catch (IOException | RuntimeException e) {
      // Not enforced is the safe side: the next site read writes it again.
      return null;
    }
  }

  /** Kept where the next start finds it: what the site last published, or {@code null} to forget. */
  void rememberLock(Manifest.DifficultyLock lock) {
    // Memory is updated before the file, so a failed save still enforces the lock for this run.
    knownLock = lock;
    Path file = lockFile(corvusDir);
    try {
      if (lock == null) {
        Files.deleteIfExists(file);
        return;
      }
      Files.createDirectories(file.getParent());
      // The temp file and the atomic move keep a reader from ever seeing half a file. A file
      // system without atomic moves throws an IOException, which is logged below.
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(tmp, "{\"level\": \"" + lock.level()
        + "\", \"from\": \"" + lock.from() + "\", \"until\": \"" + lock.until() + "\"}\n",
          StandardCharsets.UTF_8);
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // Worth a line, not a stop: the saved lock is for the next start, this one still holds now.
      log.accept("The difficulty lock could not be saved (" + e.getMessage()
          + "); it still holds in memory.");
    }
  }

  // --- The creature spawns ------------------------------------------------------------------

  static Path spawnLockFile(Path corvusDir) {
    return corvusDir.resolve("creature-spawn-lock.json");
  }

  /** The last spawn lock the site published; absent before the first one, or when it no longer reads. */
  static Manifest.SpawnLock readSavedSpawnLock(Path corvusDir) {
    Path file = spawnLockFile(corvusDir);
    try {
      // A missing file is no lock; a partial one becomes null in the catch below.
      if (!Files.isRegularFile(file)) {
        return null;
      }
      Map<String, Object> m = MiniJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
      return new Manifest.SpawnLock(
          String.valueOf(m.get("model")),
          LocalDate.parse(String.valueOf(m.get("from"))),
          LocalDate.parse(String.valueOf(m.get("until"))));
    } catch (IOException | RuntimeException e) {
      // Not enforced is the safe side: the next site read writes it again.
      return null;
    }
  }

  /** Kept where the next start finds it: what the site last published, or {@code null} to forget. */
  void rememberSpawnLock(Manifest.SpawnLock lock) {
    // Memory is updated before the file, so a failed save still enforces the lock for this run.
    knownSpawnLock = lock;
    Path file = spawnLockFile(corvusDir);
    try {
      if (lock == null) {
        Files.deleteIfExists(file);
        return;
      }
      Files.createDirectories(file.getParent());
      // The temp file and the atomic move keep a reader from ever seeing half a file.
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(tmp, "{\"model\": \"" + lock.model()
        + "\", \"from\": \"" + lock.from() + "\", \"until\": \"" + lock.until() + "\"}\n",
          StandardCharsets.UTF_8);
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // Worth a line, not a stop: the saved lock is for the next start, this one still holds now.
      log.accept("The creature spawn lock could not be saved (" + e.getMessage()
          + "); it still holds in memory.");
    }
  }

  /** The spawn lock holding today, however it was learned; absent with none, or one that has lapsed. */
  public Optional<Manifest.SpawnLock> activeSpawnLock() {
    Manifest.SpawnLock lock = knownSpawnLock;
    return lock != null && lock.activeOn(todayUtc()) ? Optional.of(lock) : Optional.empty();
  }

  /** The creatures the toggles offer: the manifest's, the bundled list before the first read. */
  public List<HaliaCreature> creatures() {
    return knownCreatures;
  }

  /**
   * Saves the creature toggles and writes the spawn file. While a spawn lock holds, turning off a
   * creature that is on is refused and journaled with the lock's end date.
   */
  public synchronized AgentSettings.Applied changeCreatureSpawns(Map<String, Boolean> requested)
      throws IOException {
    Map<String, Boolean> current = settings.creatureSpawns();
    Manifest.SpawnLock lock = activeSpawnLock().orElse(null);
    if (lock != null) {
      for (Map.Entry<String, Boolean> e : requested.entrySet()) {
        // A creature without a toggle counts as on. Turning one on is always allowed; only turning
        // on into off is refused.
        boolean wasOn = current.getOrDefault(e.getKey(), true);
        if (wasOn && !e.getValue()) {
          String sentence = CreatureSpawnLockedException.sentence(lock);
          journal.record("creature_spawn_refused", sentence,
              Map.of("creature", e.getKey(), "until", lock.until().toString()));
          // The first refused entry ends the call before anything is saved, so no part of the
          // request applies.
          throw new CreatureSpawnLockedException(sentence, lock);
        }
      }
    }
    // The request may name only some creatures; the merge keeps the toggles it does not mention.
    Map<String, Boolean> merged = new LinkedHashMap<>(current);
    merged.putAll(requested);
    AgentSettings.Applied applied =
        changeSettings(Map.of("creatureSpawns", merged));
    // The spawn file follows the saved settings. A failure to write it is only logged, and the
    // settings stay saved.
    writeCreatureSpawnFile();
    return applied;
  }

  /**
   * Writes the Halia spawn file from what is known: the creatures, the toggles, and the lock's
   * end. Best effort: a failure is logged.
   */
  void writeCreatureSpawnFile() {
    // With no active spawn lock the file gets a null end, meaning no lock.
    Instant lockUntil = activeSpawnLock().map(Manifest.SpawnLock::untilInstant).orElse(null);
    List<String> ids = new java.util.ArrayList<>();
    for (HaliaCreature c : knownCreatures) {
      ids.add(c.id());
    }
    try {
      net.sellabex.glimpse.core.halia.HaliaCreatureSpawns.write(
          config.serverDir(), lockUntil, ids, settings.creatureSpawns());
    } catch (IOException | RuntimeException e) {
      log.accept("The Halia creature spawns could not be written (" + e.getMessage()
          + "); they are tried again at the next check.");
    }
  }

  /** Sets the known lock without saving it. */
  void noteDifficultyLock(Manifest.DifficultyLock lock) {
    // Only memory changes: nothing is written to or deleted from the lock file.
    this.knownLock = lock;
  }

  /**
   * Journals the start and the end of a spawn lock once each, and rewrites the spawn file.
   */
  private void refreshCreatureSpawns() {
    boolean active = activeSpawnLock().isPresent();
    // This detects edges: the start and the end are each journaled once per change, not at every
    // check.
    if (active && !spawnLockWasActive) {
      Manifest.SpawnLock lock = activeSpawnLock().get();
      journal.record("creature_spawns_locked", CreatureSpawnLockedException.sentence(lock),
          Map.of("until", lock.until().toString()));
    } else if (!active && spawnLockWasActive) {
      journal.record("creature_spawns_unlocked",
          "The creature spawn lock ended; the toggles can be changed again.", Map.of());
    }
    spawnLockWasActive = active;
    // The file is rewritten at every check, even without a change, so a failed write is retried.
    writeCreatureSpawnFile();
  }

  /**
   * Fetches the site's locks and creature list, and brings the world up to the event minimum. A
   * site that cannot be reached keeps the last lock known.
   */
  void enforceDifficultyLock() {
    try {
      // A failed fetch leaves both locks and the creature list as they were, so the last known
      // ones keep applying.
      Manifest manifest = new ConfiguredManifestSource(config.manifestUrl()).fetch();
      // A manifest without a lock forgets it, deleting the saved file as well.
      rememberLock(manifest.difficultyLockOptional().orElse(null));
      rememberSpawnLock(manifest.spawnLockOptional().orElse(null));
      knownCreatures = manifest.haliaCreatures();
    } catch (IOException | RuntimeException e) {
      log.accept("The difficulty lock could not be checked (" + e.getMessage()
          + "); the last known one applies.");
    }
    // This runs even after a failed fetch, so a lock that lapses by date still ends on time.
    refreshCreatureSpawns();
    Optional<Manifest.DifficultyLock> active = activeLock();
    if (active.isEmpty()) {
      // lockWasActive starts false in each process, so the lift is journaled only after this
      // process saw the lock hold.
      if (lockWasActive) {
        lockWasActive = false;
        journal.record("difficulty_lock_lifted",
            "The event minimum ended; the strength stays " + settings.effectiveStrength().label
                + " until an admin changes it.",
            Map.of("strength", settings.effectiveStrength().id));
      }
      return;
    }
    lockWasActive = true;
    Manifest.DifficultyLock lock = active.get();
    // A lock level no strength recognizes falls back to the event default.
    Tiers.Strength min = Tiers.Strength.of(lock.level()).orElse(Tiers.EVENT_DEFAULT_STRENGTH);
    try {
      Tiers.Strength current = settings.effectiveStrength();
      // A current strength above the minimum is kept; only one below it is raised.
      Tiers.Strength target = current.atLeast(min);
      // Only a world whose config does not hold the tiers is changed.
      if (!holdsTiers(target, settings.effectiveSpawnRate(), min)) {
        changeTiers("the event minimum " + min.label, target, settings.effectiveSpawnRate());
        // The lock is journaled only when the change took. A failure is already journaled by
        // changeTiers as difficulty_failed.
        if (lastDifficulty != null && "applied".equals(lastDifficulty.state())) {
          journal.record("difficulty_locked",
              "During the event the strength is at least " + min.label + " until "
                  + lock.until() + " (UTC); the server is at " + target.label + ".",
              Map.of("level", min.id, "strength", target.id, "until", lock.until().toString()));
        }
      } else if (control.onlinePlayers().isPresent()) {
        // The config holds: a running server gets the commands again.
        sendConsole("difficulty hard");
        if (XHard.configString(config.serverDir(), "strength") != null) {
          // Only the strength is re-sent; the spawn rate is not repeated here.
          sendConsole("xhard strength " + target.id);
        } else {
          sendConsole(target == Tiers.Strength.XHARD ? "xhard on" : "xhard " + target.id);
        }
      }
    } catch (IOException | RuntimeException e) {
      // The lock holds whether or not this attempt succeeded: it is tried again at the next check.
      log.accept("The event minimum could not be applied (" + e.getMessage()
          + "); it is tried at the next check.");
    }
  }

  /**
   * The agent wrote the tiers into XHard's config at {@code at}, so {@link #adoptInGameTiers}
   * does not adopt that write.
   */
  void noteOwnTiersWrite(Instant at) {
    this.ownTiersWrittenAt = at;
  }

  /**
   * Adopts a tier change made in game or at the server console, read from XHard's
   * {@code changedBy} and {@code changedAt} stamp.
   *
   * <p>A stamp by the agent, one not later than the agent's own last write, one without a
   * strength, or one below the event minimum is not adopted. Returns whether the settings took
   * the change.
   */
  boolean adoptInGameTiers() {
    Path dir = config.serverDir();
    try {
      String by = XHard.configString(dir, "changedBy");
      String at = XHard.configString(dir, "changedAt");
      if (by == null || at == null || "agent".equals(by)) {
        return false;
      }
      // Only an enabled XHard's stamp counts.
      if (!XHard.enabled(dir).orElse(false)) {
        return false;
      }
      final Instant changedAt;
      try {
        changedAt = Instant.parse(at);
      } catch (DateTimeParseException e) {
        return false;
      }
      Instant own = ownTiersWrittenAt;
      // A stamp equal to the agent's last write counts as the agent's own; only a strictly later
      // one is foreign.
      if (own != null && !changedAt.isAfter(own)) {
        return false; // written by this agent
      }
      Optional<Tiers.Strength> strength = Tiers.Strength.of(XHard.configString(dir, "strength"));
      Optional<Tiers.SpawnRate> spawn = Tiers.SpawnRate.of(XHard.configString(dir, "spawnRate"));
      if (strength.isEmpty()) {
        return false; // a stamp with no tier to show for it is not a change of difficulty
      }
      Tiers.Strength s = strength.get();
      Tiers.SpawnRate r = spawn.orElse(Tiers.DEFAULT_SPAWN_RATE); // an absent rate is the default
      Tiers.Strength from = settings.effectiveStrength();
      Tiers.SpawnRate spawnFrom = settings.effectiveSpawnRate();
      // Nothing new, unless the settings still lack the strength key.
      if (s == from && r == spawnFrom && settings.strengthKeyPresent()) {
        return false;
      }
      // A change below the event minimum is not adopted; the lock check raises it again.
      Tiers.Strength min = minStrength().orElse(null);
      // atLeast returns the minimum when s lies below it, so an identity mismatch means s is under
      // the event minimum.
      if (min != null && s.atLeast(min) != s) {
        log.accept("An in-game change to " + s.label + " is below the event minimum " + min.label
            + "; it is not adopted.");
        return false;
      }
      // Any changedBy other than "agent" or "console" is reported as in-game.
      String source = "console".equals(by) ? "console" : "in-game";
      changeSettings(Map.of("strength", s.id, "spawnRate", r.id));
      // The adopted stamp becomes the agent's own mark, so the same stamp is not adopted again at
      // the next check.
      ownTiersWrittenAt = changedAt;
      journal.record("difficulty_changed_in_game",
          "Strength " + from.id + " → " + s.id + ", spawn rate " + spawnFrom.id + " → " + r.id
              + " (changed " + (source.equals("in-game") ? "in game" : "at the server console")
              + " at " + changedAt + "); the agent keeps it.",
          Map.of("from", from.id, "to", s.id, "spawnFrom", spawnFrom.id, "spawnTo", r.id,
              "source", source, "changedAt", changedAt.toString()));
      // Shown like a change the agent made itself.
      lastDifficulty = new DifficultyChange(
          from.id, s.id, "applied",
          "Strength is " + s.label + " and the spawn rate is " + r.label
              + " (changed " + (source.equals("in-game") ? "in game" : "at the server console") + ").",
          clock.instant());
      return true;
    } catch (IOException | RuntimeException e) {
      log.accept("The in-game XHard setting could not be read (" + e.getMessage()
          + "); it is read again at the next check.");
      return false;
    }
  }

  /** Whether the settings and the world's config already hold these tiers and this minimum. */
  private boolean holdsTiers(Tiers.Strength strength, Tiers.SpawnRate spawn, Tiers.Strength min)
      throws IOException {
    Path dir = config.serverDir();
    if (!strength.id.equals(settings.strength())
        || !"hard".equals(XHard.worldDifficulty(dir))) {
      return false;
    }
    // Medium with Medium and no lock needs no XHard.
    if (strength == Tiers.Strength.MEDIUM && spawn == Tiers.SpawnRate.MEDIUM && min == null) {
      return true;
    }
    // Any tier other than Medium/Medium without a lock needs XHard enabled.
    if (!XHard.enabled(dir).orElse(false)) {
      return false;
    }
    // An XHard with tier keys is checked on them.
    String configured = XHard.configString(dir, "strength");
    if (configured != null) {
      return strength.id.equals(configured)
          && spawn.id.equals(XHard.configString(dir, "spawnRate"))
          // The written minimum must match the lock, or be absent without one.
          && (min == null ? XHard.configString(dir, "minStrength") == null
              : min.id.equals(XHard.configString(dir, "minStrength")));
    }
    // An older XHard knows only a level: Medium spawn rate, the level, and 1.1.0 or later.
    return spawn == Tiers.SpawnRate.MEDIUM && strength.id.equals(XHard.level(dir))
        && XHard.installed(dir).stream().anyMatch(f -> f.version() != null
            && VersionComparator.compare(f.version(), "1.1.0") >= 0);
  }

  /**
   * Applies the tiers to the world, then saves them; a failure is recorded and leaves the
   * settings as they were.
   */
  private void changeTiers(String who, Tiers.Strength strength, Tiers.SpawnRate spawn)
      throws IOException {
    // A settings file without the strength key reports its effective strength as the previous
    // value.
    String previous = settings.strength() != null ? settings.strength() : settings.effectiveStrength().id;
    String previousSpawn = settings.effectiveSpawnRate().id;
    // Readers see "running" for as long as applyTiers takes, which can include a manifest fetch
    // and a mod install.
    lastDifficulty = new DifficultyChange(
        previous, strength.id, "running", "", clock.instant());
    String sentence;
    try {
      // The minimum is passed so XHard's config records the event minimum, or none when no lock is
      // active.
      sentence = applyTiers(strength, spawn, minStrength().orElse(null));
    } catch (DifficultyRefused | IOException e) {
      lastDifficulty = new DifficultyChange(
          previous, strength.id, "failed", e.getMessage(), clock.instant());
      journal.record("difficulty_failed", String.valueOf(e.getMessage()),
          Map.of("from", previous, "to", strength.id, "spawnRate", spawn.id,
              "who", who, "reason", String.valueOf(e.getMessage())));
      return;
    }
    // Saved only once the world config was written, so a failure midway leaves the settings as
    // they stood.
    changeSettings(Map.of("strength", strength.id, "spawnRate", spawn.id));
    if (previous.equals(strength.id) && previousSpawn.equals(spawn.id) && settings.strengthKeyPresent()) {
      // Nothing changed: no journal line.
    } else {
      journal.record("difficulty_changed",
          "Strength " + previous + " → " + strength.id + ", spawn rate " + previousSpawn
              + " → " + spawn.id + " (asked for by " + who + ").",
          Map.of("from", previous, "to", strength.id, "spawnFrom", previousSpawn, "spawnTo", spawn.id));
    }
    lastDifficulty = new DifficultyChange(previous, strength.id, "applied", sentence, clock.instant());
  }

  /** Brings the world to the tiers asked for; returns the sentence of what was set. */
  private String applyTiers(Tiers.Strength strength, Tiers.SpawnRate spawn, Tiers.Strength min)
      throws IOException {
    Path serverDir = config.serverDir();
    // A server that answers the player query counts as running; only then are console commands
    // sent.
    boolean running = control.onlinePlayers().isPresent();
    String later = running ? "" : " It takes effect at the next start.";

    // Medium with Medium and no lock: XHard, if installed, is switched off.
    if (strength == Tiers.Strength.MEDIUM && spawn == Tiers.SpawnRate.MEDIUM && min == null) {
      // XHard is switched off only when it is installed; setting the world difficulty to hard
      // happens either way.
      boolean installed = !XHard.installed(serverDir).isEmpty();
      XHard.setServerDifficulty(serverDir, "hard");
      if (installed) {
        XHard.setEnabled(serverDir, false);
        Instant now = clock.instant();
        XHard.stampAgent(serverDir, now);
        ownTiersWrittenAt = now; // so this stamp is not adopted as an outside change
      }
      if (running) {
        sendConsole("difficulty hard");
        if (installed) {
          sendConsole("xhard off");
        }
      }
      return "Strength is Medium and the spawn rate is Medium." + later;
    }

    // The other tiers need XHard as the site publishes it.
    Manifest manifest = new ConfiguredManifestSource(config.manifestUrl()).fetch();
    Manifest.XHardInfo info = manifest.xhardOptional().orElseThrow(() -> new DifficultyRefused(
          "The site does not publish XHard yet (its manifest has no xhard block), so nothing was changed."));
    // From XHard 2.0.0 on, strength and spawn rate are separate tiers. Before it, only a level
    // exists.
    boolean tiers = VersionComparator.compare(info.latest(), XHard.TIERS_MIN_VERSION) >= 0;
    if (!tiers) {
      // Before 2.0.0 XHard knows levels only: XHard or Pro, at spawn rate Medium.
      boolean levelOnly = spawn == Tiers.SpawnRate.MEDIUM
          && (strength == Tiers.Strength.XHARD || strength == Tiers.Strength.PRO);
      if (!levelOnly) {
        throw new DifficultyRefused(strength.label + " with spawn rate " + spawn.label
            + " needs Corvus XHard 2.0.0 or later and the site publishes " + info.latest()
            + ", so nothing was changed.");
      }
      // Only reached for a pre-2.0.0 XHard. Pro further needs at least 1.1.0; for example, 1.0.4
      // is refused.
      if (strength == Tiers.Strength.PRO
          && VersionComparator.compare(info.latest(), XHard.PRO_MIN_VERSION) < 0) {
        throw new DifficultyRefused("Pro needs Corvus XHard 1.1.0 or later and the site publishes "
            + info.latest() + ", so nothing was changed.");
      }
    }
    // This relies on the declaration order of SpawnRate: every rate declared at or after ULTRACORE
    // needs XHard 2.1.0, even on 2.0.x.
    if (spawn.ordinal() >= Tiers.SpawnRate.ULTRACORE.ordinal()
        && VersionComparator.compare(info.latest(), XHard.TOP_SPAWN_MIN_VERSION) < 0) {
      // Ultracore and above need 2.1.0.
      throw new DifficultyRefused(spawn.label + " spawn rate needs Corvus XHard 2.1.0 or later and "
          + "the site publishes " + info.latest() + ", so nothing was changed.");
    }
    // XHard is installed or confirmed before any world config is written.
    SyncEngine.Result result = engine.installSideMod(info);
    if (result.outcome() != SyncEngine.Outcome.INSTALLED
        && result.outcome() != SyncEngine.Outcome.UP_TO_DATE) {
      throw new DifficultyRefused("XHard was not installed, so nothing was changed. "
          + result.sentence());
    }
    XHard.setServerDifficulty(serverDir, "hard");
    if (tiers) {
      Instant now = clock.instant();
      // The same instant is both the stamp and ownTiersWrittenAt, so adoptInGameTiers sees it as
      // not later and skips it. A null minimum clears the key.
      XHard.setTiers(serverDir, strength.id, spawn.id, min == null ? null : min.id, now);
      ownTiersWrittenAt = now;
    } else {
      // Older XHard takes a level: the strength id, with XHard enabled.
      XHard.setLevel(serverDir, true, strength.id);
    }
    if (running) {
      sendConsole("difficulty hard");
      if (tiers) {
        sendConsole("xhard strength " + strength.id);
        sendConsole("xhard spawn " + spawn.id);
      } else {
        // A pre-2.0.0 XHard has only on and pro commands; levelOnly above ensured strength is
        // XHard or Pro.
        sendConsole(strength == Tiers.Strength.PRO ? "xhard pro" : "xhard on");
      }
    }
    return "Strength is " + strength.label + " and the spawn rate is " + spawn.label + ". "
        + result.sentence() + later;
  }

  private void sendConsole(String command) {
    try {
      control.send(command);
    } catch (IOException e) {
      log.accept("The server did not take the command \"" + command + "\" (" + e.getMessage() + ").");
    }
  }

  // --- The settings -------------------------------------------------------------------------

  /** Writes a change to the config file and takes it over; restarts the tunnel when needed. */
  public synchronized AgentSettings.Applied changeSettings(Map<String, Object> changes)
      throws IOException {
    // The file is written first. If update throws, the in-memory settings stay as they were.
    AgentSettings.Applied applied = AgentSettings.update(configFile, changes);
    AgentSettings previous = settings;
    settings = applied.settings();
    if (applied.changedKeys().contains("viewDistance")) {
      // One value, two places: the settings are the save, the file is what the server reads.
      enforceViewDistance();
    }
    // The tunnel is rebuilt only when one of its three keys changed. The old one is stopped before
    // the new one replaces it.
    if (!previous.tunnelMode().equals(settings.tunnelMode())
        || !previous.tunnelCommand().equals(settings.tunnelCommand())
        || !previous.tunnelWorkingDir().equals(settings.tunnelWorkingDir())) {
      tunnel.stop();
      tunnel = newTunnel(settings);
    }
    journal.record("settings_changed", "Settings changed: " + String.join(", ", applied.changedKeys()) + ".",
        Map.of("keys", String.join(",", applied.changedKeys())));
    return applied;
  }

  /**
   * Writes the saved view distance into {@code server.properties} where it differs; it applies at
   * the next server start.
   *
   * <p>Returns whether the file was written; a failure is a log line, never a refusal.
   */
  public synchronized boolean enforceViewDistance() {
    int wanted = settings.effectiveViewDistance();
    try {
      // Without server.properties nothing is created; the server writes the file at its first
      // start.
      if (!Files.isRegularFile(config.serverDir().resolve("server.properties"))) {
        // No server.properties yet: nothing to write into.
        return false;
      }
      Optional<String> before = ServerProperties.get(config.serverDir(), "view-distance");
      boolean changed = ServerProperties.set(config.serverDir(), "view-distance", String.valueOf(wanted));
      if (changed) {
        // With a previous value present the file held a different number, since set reported a
        // change, so the agent puts its own back.
        boolean restored = before.isPresent();
        journal.record(restored ? "view_distance_restored" : "view_distance_set",
            (restored ? "server.properties had view-distance " + before.get()
                    + "; the agent sets " + wanted + " again. "
                : "server.properties view-distance is set to " + wanted + ". ")
                + "It applies the next time the server starts.",
            Map.of("viewDistance", String.valueOf(wanted)));
      }
      return changed;
    } catch (IOException | RuntimeException e) {
      log.accept("The view distance could not be written to server.properties (" + e.getMessage()
          + "); it is tried again at the next start.");
      return false;
    }
  }

  // --- The loop -----------------------------------------------------------------------------

  /** Stops the whitelist timer and the tunnel, and closes the server control. */
  public void close() {
    ScheduledExecutorService timer = whitelistTimer;
    if (timer != null) {
      timer.shutdownNow();
    }
    // The finally closes the server control even when stopping the tunnel throws.
    try {
      tunnel.stop();
    } finally {
      control.close();
    }
  }

  /**
   * Runs one check; skipped while another server runs in this folder. A requested check carries
   * {@code forceNow} for its run.
   */
  private SyncEngine.Result syncOnce() {
    forceNow = forcePending.getAndSet(false);
    try {
      if (control.foreignServerAnswers()) {
        // Another server runs here: the check moves nothing.
        String sentence = "The update check was skipped: another server runs in this folder.";
        journal.record("sync_skipped", sentence, Map.of("reason", "server_already_running"));
        return new SyncEngine.Result(SyncEngine.Outcome.FAILED_NOTHING_CHANGED, List.of(), null,
            null, sentence, clock.instant());
      }
      SyncEngine.Result result = engine.run();
      // Then in-game changes are adopted and the lock is enforced against the server that stands.
      adoptInGameTiers();
      enforceDifficultyLock();
      return result;
    } finally {
      forceNow = false;
    }
  }

  /**
   * Sends a long-running action to the pool; {@code false} when one is already running.
   */
  private boolean submit(String action, String who, ActionBody body) {
    // The gate is taken on the caller's thread, so a second request is refused at once instead of
    // queueing. It is released in the finally on the action thread.
    if (!gate.tryEnter()) {
      return false;
    }
    journal.record("action_requested", "The " + action + " was requested by " + who + ".",
        Map.of("action", action, "who", who));
    // A single action thread runs the bodies one at a time.
    actions.execute(() -> {
      currentAction = action;
      try {
        body.run();
      } catch (IOException | RuntimeException e) {
        journal.record(action + "_failed", "The " + action + " did not finish: " + e.getMessage(),
            Map.of("action", action, "reason", String.valueOf(e.getMessage())));
        log.accept("The " + action + " did not finish (" + e.getClass().getSimpleName() + ").");
      } finally {
        currentAction = null;
        gate.exit();
      }
    });
    return true;
  }

  private WorldBackup.Entry backupLocked(String reason) throws IOException {
    return backupLocked(reason, true);
  }

  /** The body of a backup; runs inside an action that already holds the gate. */
  private WorldBackup.Entry backupLocked(String reason, boolean prune) throws IOException {
    // The caller must already hold the gate; this method does not take it.
    journal.record("backup_started", "A world backup was started (" + reason + ").",
        Map.of("reason", reason));
    WorldBackup.Entry entry;
    try {
      entry = backups.create(control, log);
    } catch (WorldBackup.BackupRefused refused) {
      journal.record("backup_failed", refused.getMessage(), Map.of("reason", "disk"));
      throw refused;
    } catch (IOException e) {
      journal.record("backup_failed", "The world backup failed: " + e.getMessage(),
          Map.of("reason", "io"));
      throw e;
    }
    this.lastBackupAt = entry.madeAt();
    // The idle skip starts over: the next scheduled backup needs a fresh join.
    this.playersSinceBackup = false;
    journal.record("backup_done",
        "The world backup " + entry.id() + " was made (" + (entry.bytes() / 1024) + " KB).",
        Map.of("id", entry.id(), "bytes", String.valueOf(entry.bytes())));
    // Pruning comes after the new backup, so the kept count includes it.
    for (String id : prune ? backups.prune(settings.backupKeep()) : List.<String>of()) {
      journal.record("backup_pruned", "The old backup " + id + " was deleted (keeping "
          + settings.backupKeep() + ").", Map.of("id", id));
    }
    return entry;
  }

  private void monitorLoop() {
    while (true) {
      try {
        // The sleep comes first, so the first beat falls one period, 15 seconds, after start.
        Thread.sleep(MONITOR_PERIOD.toMillis());
        monitorTick();
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the loop ends; this is the only way out.
        Thread.currentThread().interrupt();
        return;
      } catch (RuntimeException e) {
        // The beat goes on.
        log.accept("The monitor had a problem (" + e.getClass().getSimpleName() + "); it goes on.");
      }
    }
  }

  /**
   * One beat: tracks the uptime, retries when another server held the folder, notes players,
   * then sees whether the backup is due.
   */
  public void monitorTick() {
    ManagedServerControl.ServerState state = control.state();

    // During a boot, one console question settles the state before it is read again.
    if (state == ManagedServerControl.ServerState.STARTING) {
      // The answer to the player query is not used; the query is there for its effect on state.
      control.onlinePlayers();
      state = control.state();
    }

    if (state == ManagedServerControl.ServerState.RUNNING
        || state == ManagedServerControl.ServerState.STARTING) {
      if (serverUpSince == null) {
        // Uptime counts from the first beat that saw the server, so it can lag the real start by
        // up to one period.
        serverUpSince = clock.instant(); // up since the server was first observed standing
      }
    } else {
      serverUpSince = null;
    }
    // Another server held the folder: retry while no action runs.
    if (state == ManagedServerControl.ServerState.EXTERNAL && !gate.isBusy()) {
      try {
        control.retryIfExternal(false);
      } catch (IOException e) {
        log.accept("The server could not be started (" + e.getMessage() + ").");
      }
    }
    if (state == ManagedServerControl.ServerState.RUNNING) {
      tunnel.serverAnswered();
      // A player online counts as a join.
      if (control.onlinePlayers().orElse(0) > 0) {
        noteJoin();
      }
    }
    scheduleTick();
  }

  /** The part of the beat that decides on a scheduled backup. */
  public void scheduleTick() {
    AgentSettings s = settings;
    // A busy gate skips this beat quietly; the backup is looked at again at the next one.
    if (!s.autoBackup() || gate.isBusy()) {
      return;
    }
    // Due exactly at the interval: a last backup at 10:00 with 60 minutes is due at 11:00, not
    // after it.
    if (!isDue(clock.instant(), lastBackupAt, Duration.ofMinutes(s.backupIntervalMinutes()))) {
      return;
    }
    if (s.backupSkipIfIdle() && !playersSinceBackup) {
      return;
    }
    // Quiet: the scheduled skip is told only once while the other server keeps answering.
    if (refusedForExternal("scheduled backup", "schedule", true)) {
      return;
    }
    submit("backup", "schedule", () -> backupLocked("scheduled"));
  }

  /**
   * Refuses an action while another server answers in this folder, and says so; a quiet caller is
   * told once per stretch of the other server.
   */
  private boolean refusedForExternal(String action, String who, boolean quiet) {
    if (!control.foreignServerAnswers()) {
      // The other server is gone, so the next stretch is told again.
      externalSkipNoted = false;
      return false;
    }
    // The scheduled skip is told once per stretch of the foreign server, not at every beat.
    if (!quiet || !externalSkipNoted) {
      String sentence = "The " + action + " was not started: another server runs in this folder.";
      log.accept(sentence);
      journal.record("backup_skipped_external", sentence, Map.of("action", action, "who", who));
    }
    externalSkipNoted = true;
    return true;
  }

  /** Due when nothing was made yet, or when the interval has passed since the last one. */
  static boolean isDue(Instant now, Instant last, Duration interval) {
    // Due when now is not before last plus the interval, so equality counts as due.
    return last == null || !now.isBefore(last.plus(interval));
  }

  /** When the next scheduled backup falls due; {@code null} while the schedule is off. */
  public Instant nextBackupDue() {
    if (!settings.autoBackup()) {
      return null;
    }
    Instant last = this.lastBackupAt;
    // With no backup yet, the next one is due now.
    return last == null ? clock.instant() : last.plus(Duration.ofMinutes(settings.backupIntervalMinutes()));
  }

  /** The lines a known update would install or update. */
  public List<SyncEngine.BrandLine> pendingUpdate() {
    Optional<SyncEngine.Result> last = runner.lastResult();
    List<SyncEngine.BrandLine> out = new java.util.ArrayList<>();
    // Only an UPDATE_AVAILABLE result lists lines; any other outcome gives an empty list.
    if (last.isPresent() && last.get().outcome() == SyncEngine.Outcome.UPDATE_AVAILABLE) {
      for (SyncEngine.BrandLine line : last.get().lines()) {
        if (line.status() == SyncEngine.Status.UPDATE || line.status() == SyncEngine.Status.INSTALL) {
          out.add(line);
        }
      }
    }
    return out;
  }

  private SyncEngine.UpdateHooks hooks() {
    return new SyncEngine.UpdateHooks() {
      @Override
      public boolean autoUpdate() {
        // A requested check installs as auto-update would.
        return settings.autoUpdate() || forceNow;
      }

      @Override
      public String beforeInstall() {
        try {
          // This runs on the sync run's thread, inside its hold on the gate. A non-null answer
          // carries the failure reason back to the engine.
          backupLocked("before an update or a removal");
          return null;
        } catch (IOException e) {
          return "The world backup before the update failed (" + e.getMessage() + ").";
        }
      }

      @Override
      public String afterStarted() {
        if (!settings.tunnelEnabled()) {
          return null;
        }
        // The server just started; the tunnel follows.
        tunnel.serverAnswered();
        try {
          return tunnel.awaitRunning(TUNNEL_WAIT)
              ? null
              : "The tunnel did not report running within " + TUNNEL_WAIT.toSeconds() + " seconds.";
        } catch (InterruptedException e) {
          // The interrupt flag is restored for the caller; the wait is reported as failed.
          Thread.currentThread().interrupt();
          return "The wait for the tunnel was interrupted.";
        }
      }
    };
  }

  private Tunnel newTunnel(AgentSettings s) {
    // A blank working dir means the server dir. A relative one resolves under it, and an absolute
    // one replaces it, as Path.resolve does.
    Path dir = s.tunnelWorkingDir().isBlank()
        ? config.serverDir() : config.serverDir().resolve(s.tunnelWorkingDir());
    if ("playit".equals(s.tunnelMode())) {
      return new PlayitTunnel(
          PlayitTunnel.findCli().orElse(null),
          PlayitTunnel.findDaemon().orElse(null),
          ServerCommands.isWindows(), PlayitTunnel.defaultSecretPath(),
          corvusDir.resolve("playit.sock"), config.serverDir(), tunnelLog, journal::record,
          clock, PlayitTunnel::runCommand);
    }
    // Any mode other than "playit" or "command" gives a supervisor with command set to false.
    boolean command = "command".equals(s.tunnelMode());
    return new TunnelSupervisor(command, s.tunnelCommand(), dir, tunnelLog, clock, journal::record);
  }

  /**
   * The server control the engine is given: every stop stops the tunnel first, and a start
   * refuses to stack on another server in this folder.
   */
  private final class TunnelAwareServer implements ServerControl {
    @Override
    public void stop() throws IOException {
      // The tunnel is stopped first, so it never forwards to a server that is going down.
      tunnel.stop();
      control.stop();
    }

    @Override
    public void start() throws IOException {
      startOwnServer(control);
    }

    @Override
    public Optional<Integer> onlinePlayers() {
      return control.onlinePlayers();
    }
  }

  /**
   * Starts the managed server, and fails when another server answers in this folder instead.
   */
  static void startOwnServer(ManagedServerControl control) throws IOException {
    control.start();
    // start can return with another server holding the folder. Throwing makes the caller see a
    // failure rather than a started server.
    if (control.state() == ManagedServerControl.ServerState.EXTERNAL) {
      throw new IOException("another server answers in this folder, so this agent did not start its own");
    }
  }

  /**
   * An action body may throw IOException; submit journals it as a failed action.
   */
  @FunctionalInterface
  private interface ActionBody {
    void run() throws IOException;
  }

  /**
   * A single daemon thread: actions run one after another and never keep the JVM alive.
   */
  private static java.util.concurrent.ExecutorService daemonExecutor() {
    return java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "corvus-agent-action");
      thread.setDaemon(true);
      return thread;
    });
  }
}
