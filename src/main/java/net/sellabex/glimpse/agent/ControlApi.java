package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.manifest.HaliaCreature;
import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.tiers.Tiers;

/**
 * The routing and view shaping for the control API. Every method takes what it needs and returns a
 * {@link Reply}. Mutations delegate to {@link AgentRuntime}; reads assemble the status document.
 */
final class ControlApi {

    /** The status a reply carries and the body that goes with it. */
    record Reply(int code, String json) {}

    /** The actions {@link #action} accepts. */
    static final List<String> ACTIONS = List.of(
            "start", "stop", "restart", "backup", "update", "restore", "shutdown");

    /** Default events returned when no limit is given. */
    static final int DEFAULT_EVENTS = 100;

    /** The most events a single call returns. */
    static final int MAX_EVENTS = 500;

    /** Default log lines returned when no limit is given. */
    static final int DEFAULT_LINES = 100;

    /** The most log lines a single call returns. */
    static final int MAX_LINES = 1000;

    /** Shown beside every {@code creatureSpawns} change. */
    static final String APPLIES_ON_WORLD_LOAD = "The change applies the next time a world loads.";

    private final AgentRuntime rt;

    ControlApi(AgentRuntime runtime) {
        rt = runtime;
    }

    /** The full status document. */
    Reply status() {
        AgentSettings s = rt.settings();
        ManagedServerControl.ServerState state = rt.control().state();
        // Players are only asked of a running server.
        Integer players = state == ManagedServerControl.ServerState.RUNNING
                ? rt.control().onlinePlayers().orElse(null) : null;

        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("agent", AgentMain.version());
        out.put("mode", rt.daemon() ? "daemon" : "console");
        out.put("startedAt", rt.startedAt().toString());
        // A boot state from the runtime, when present, takes the place of the control state.
        out.put("serverState", rt.boot().orElse(state.name().toLowerCase(Locale.ROOT)));
        out.put("players", players);
        out.put("serverUpSince", rt.serverUpSince().map(Instant::toString).orElse(null));
        out.put("tunnel", tunnelStatus(s));
        out.put("creatureSpawns", creatureSpawnStatus());
        out.put("lastBackup", lastBackup());
        out.put("nextBackup", rt.nextBackupDue() == null ? null : rt.nextBackupDue().toString());
        out.put("autoUpdate", s.autoUpdate());
        out.put("autoBackup", s.autoBackup());
        out.put("pendingUpdate", pending());
        out.put("retirements", retirements());
        out.put("difficulty", difficultyStatus(s));
        out.put("viewDistance", viewDistanceStatus(s));
        out.put("whitelistSync", whitelistStatus(s));
        out.put("lastSync", lastSync());
        out.put("busy", rt.gate().isBusy());
        out.put("action", rt.currentAction().orElse(null));
        return new Reply(200, Jsonify.write(out));
    }

    /** Journal events after an optional instant, up to a limit. */
    Reply events(String after, String limit) {
        Instant since = null;
        if (after != null && !after.isBlank()) {
            try {
                since = Instant.parse(after);
            } catch (RuntimeException e) {
                return error(400, "after must be an ISO-8601 instant such as 2026-10-14T10:00:00Z");
            }
        }
        // parseInt gives -1 for text that is not a number, so "abc" fails the range check with
        // 400, while a missing or blank limit falls back to 100.
        int max = parseInt(limit, DEFAULT_EVENTS);
        if (max < 1 || max > MAX_EVENTS) return error(400, "limit must be between 1 and " + MAX_EVENTS);
        try {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("events", rt.journal().readAfter(since, max));
            return new Reply(200, Jsonify.write(out));
        } catch (IOException e) {
            return error(500, "the journal could not be read");
        }
    }

    /** The tail of the server, tunnel or agent log. */
    Reply logs(String source, String lines) {
        RotatingLog log;
        if ("server".equals(source)) {
            log = new RotatingLog(rt.corvusDir().resolve("logs"), "server");
        } else if ("tunnel".equals(source)) {
            log = rt.tunnelLog();
        } else if ("agent".equals(source)) {
            log = new RotatingLog(rt.corvusDir().resolve("logs"), "agent");
        } else {
            return error(400, "source must be server, tunnel or agent");
        }
        // Same rule as the event limit: absent means 100, non-numeric becomes -1 and is rejected,
        // and the allowed range is 1 to 1000.
        int max = parseInt(lines, DEFAULT_LINES);
        if (max < 1 || max > MAX_LINES) return error(400, "lines must be between 1 and " + MAX_LINES);
        try {
            List<String> out = new ArrayList<>();
            // Every line is sanitised before it goes into the JSON body.
            for (String line : log.tail(max)) out.add(RotatingLog.sanitise(line));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("source", source);
            body.put("lines", out);
            return new Reply(200, Jsonify.write(body));
        } catch (IOException e) {
            return error(500, "the log could not be read");
        }
    }

    /** The current settings. */
    Reply getSettings() {
        return new Reply(200, Jsonify.write(settingsView(rt.settings(), List.of())));
    }

    /** Changes any subset of the settings. */
    Reply putSettings(String body) {
        // The creature toggles have their own writer, so they are split off from the rest first.
        Map<String, Object> changes = new LinkedHashMap<>();
        try {
            changes.putAll(MiniJson.parseObject(body));
        } catch (RuntimeException e) {
            return error(400, "the body must be one JSON object of settings");
        }
        if (changes.isEmpty()) {
            return error(400, "the body names no settings to change");
        }

        // The creature toggles go through their own writer, and this runs before any other key is
        // checked, so an error reply for a later key leaves the toggles already written.
        Object creatures = changes.remove("creatureSpawns");
        List<String> creatureNotes = new ArrayList<>();
        if (creatures != null) {
            Map<String, Boolean> toggles = new LinkedHashMap<>();
            if (!(creatures instanceof Map<?, ?> cm)) {
                return error(400, "creatureSpawns must be an object of creature id to true or false");
            }
            // Every entry is checked before anything is written, so one bad id or non-boolean
            // value rejects the whole map and no toggle changes.
            for (Map.Entry<?, ?> e : cm.entrySet()) {
                if (e.getValue() instanceof Boolean b
                        && e.getKey() instanceof String id
                        && HaliaCreature.ID.matcher(id).matches()) {
                    toggles.put(id, b);
                } else {
                    return error(400, "creatureSpawns takes creature ids (lower-case letters, digits and "
                            + "underscores) with true or false");
                }
            }
            try {
                rt.changeCreatureSpawns(toggles);
            } catch (CreatureSpawnLockedException e) {
                return error(409, e.getMessage());
            } catch (IOException e) {
                return error(500, "the settings could not be written");
            }
            creatureNotes.add("creatureSpawns");
            // When creatureSpawns was the only key, the reply is the settings view with changed
            // ["creatureSpawns"] and nothing else is written.
            if (changes.isEmpty()) {
                Map<String, Object> view = settingsView(rt.settings(), creatureNotes);
                view.put("applies", APPLIES_ON_WORLD_LOAD);
                return new Reply(200, Jsonify.write(view));
            }
            // Other keys remain: they continue below, and the notes are appended to what it reports.
        }

        // Difficulty, strength and spawn rate go through AgentRuntime.setTiers rather than the
        // settings writer, and are answered with 202.
        try {
            // All three tier keys are taken out of the map before branching, so changeSettings
            // never sees them.
            Object difficulty = changes.remove("difficulty");
            Object strength = changes.remove("strength");
            Object spawnRate = changes.remove("spawnRate");
            if (difficulty != null || strength != null || spawnRate != null) {
                // All three values are checked before any write, so one bad value sends 400 with
                // nothing from this group changed.
                if (difficulty != null && (!(difficulty instanceof String d)
                        || !AgentSettings.DIFFICULTIES.contains(d))) {
                    return error(400, "difficulty must be peaceful, easy, normal, hard, xhard or pro");
                }
                if (strength != null
                        && (!(strength instanceof String st) || Tiers.Strength.of(st).isEmpty())) {
                    return error(400, AgentSettings.STRENGTH_RULE);
                }
                if (spawnRate != null
                        && (!(spawnRate instanceof String sr) || Tiers.SpawnRate.of(sr).isEmpty())) {
                    return error(400, AgentSettings.SPAWN_RATE_RULE);
                }
                // A rate alone leaves the strength as it already is.
                String wanted = strength != null ? ((String) strength).trim().toLowerCase(Locale.ROOT)
                        : difficulty != null ? Tiers.migrateDifficulty((String) difficulty).id : null;
                // The rate is trimmed and lower-cased the same way as the strength, so "  X " is
                // stored and echoed as "x".
                String rate = spawnRate == null ? null : ((String) spawnRate).trim().toLowerCase(Locale.ROOT);
                // The rest of the batch is written first.
                if (!changes.isEmpty()) rt.changeSettings(changes);
                // With only a rate sent, the strength asked for is the one already in effect.
                Tiers.Strength asked = wanted == null
                        ? rt.settings().effectiveStrength() : Tiers.Strength.of(wanted).orElseThrow();
                // The reply reports the strength after the minimum is applied; asked and applied
                // differ only when the minimum raised it.
                Tiers.Strength applied = asked.atLeast(rt.minStrength().orElse(null));
                // False means the runtime refused because another action or sync holds it.
                // The rest of the batch and the creature toggles are written by now, so only a
                // batch of tier keys alone changed nothing.
                if (!rt.setTiers("the Studio", wanted, rate)) {
                    return error(409, changes.isEmpty() && creatureNotes.isEmpty()
                            ? "another action or sync is running; nothing was changed"
                            : "another action or sync is running; the strength and spawn rate were not"
                                    + " changed, the other settings were");
                }
                Map<String, Object> ok = new LinkedHashMap<>();
                ok.put("status", "ACCEPTED");
                ok.put("strength", applied.id);
                // The echoed rate is the one sent, or the stored rate when none was sent.
                ok.put("spawnRate", rate != null ? rate : rt.settings().effectiveSpawnRate().id);
                // The minimum strength raised the asked value; the client needs to know so its UI can say so.
                ok.put("clamped", applied != asked);
                return new Reply(202, Jsonify.write(ok));
            }
            // This map is never empty: a body holding only tier keys returned above, and one
            // holding only creatureSpawns returned earlier.
            AgentSettings.Applied applied = rt.changeSettings(changes);
            List<String> keys = new ArrayList<>(applied.changedKeys());
            keys.addAll(creatureNotes);
            Map<String, Object> view = settingsView(applied.settings(), keys);
            // The world-load note is added only when this request also changed the creature
            // toggles.
            if (!creatureNotes.isEmpty()) view.put("applies", APPLIES_ON_WORLD_LOAD);
            return new Reply(200, Jsonify.write(view));
        } catch (AgentConfigException e) {
            return error(400, e.getMessage());
        } catch (IOException e) {
            return error(500, "the settings could not be written");
        }
    }

    /** Runs one of {@link #ACTIONS}; restore needs a known backup id and an explicit confirm. */
    Reply action(String name, String body) {
        // Unknown names are rejected before anything runs; the switch below must keep a case for
        // every entry in ACTIONS.
        if (!ACTIONS.contains(name)) {
            return error(404, "there is no action " + name);
        }
        String who = "store";
        boolean accepted;
        switch (name) {
            case "start" -> accepted = rt.startServer(who);
            case "stop" -> accepted = rt.stopServer(who);
            case "restart" -> accepted = rt.restartServer(who);
            case "backup" -> accepted = rt.backupNow(who);
            case "update" -> accepted = rt.updateNow(who);
            case "shutdown" -> accepted = rt.shutdown(who);
            case "restore" -> {
                Map<String, Object> parsed;
                try {
                    // A missing body is parsed as empty text; whether that throws or yields no id,
                    // the reply is 400.
                    parsed = MiniJson.parseObject(body == null ? "" : body);
                } catch (RuntimeException e) {
                    return error(400, "restore takes {\"id\": \"<backup id>\", \"confirm\": true}");
                }
                Object id = parsed.get("id");
                if (!(id instanceof String backupId) || !WorldBackup.ID_PATTERN.matcher(backupId).matches()) {
                    return error(400, "restore needs \"id\", the id of an agent backup");
                }
                // Only a JSON true passes; the string "true" or the number 1 is refused.
                if (!Boolean.TRUE.equals(parsed.get("confirm"))) {
                    return error(400, "restore replaces the world; send \"confirm\": true to go ahead");
                }
                try {
                    // The id must name an existing backup, so an unknown one gets 404 rather than
                    // an accepted restore.
                    boolean known = rt.backups().list().stream().anyMatch(b -> b.id().equals(backupId));
                    if (!known) {
                        return error(404, "there is no agent backup " + backupId);
                    }
                } catch (IOException e) {
                    return error(500, "the backups could not be listed");
                }
                accepted = rt.restoreBackup(who, backupId);
            }
            // Unreachable while every name in ACTIONS has a case above.
            default -> throw new IllegalStateException(name);
        }
        // False means the gate was busy; nothing was started.
        if (!accepted) {
            Map<String, Object> busy = new LinkedHashMap<>();
            busy.put("error", "the agent is busy");
            // When the runtime names no current action, the busy work is reported as "sync".
            busy.put("action", rt.currentAction().orElse("sync"));
            return new Reply(409, Jsonify.write(busy));
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("action", name);
        ok.put("status", "ACCEPTED");
        return new Reply(202, Jsonify.write(ok));
    }

    /** The full settings document for the GET and PUT reads. */
    private Map<String, Object> settingsView(AgentSettings s, List<String> changed) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("autoUpdate", s.autoUpdate());
        out.put("autoBackup", s.autoBackup());
        out.put("backupIntervalMinutes", s.backupIntervalMinutes());
        out.put("backupKeep", s.backupKeep());
        out.put("backupSkipIfIdle", s.backupSkipIfIdle());
        // The tunnel command itself is never shown back, only whether one is set.
        out.put("tunnelMode", s.tunnelMode());
        out.put("tunnelWorkingDir", s.tunnelWorkingDir());
        out.put("tunnelCommandSet", !s.tunnelCommand().isEmpty());
        out.put("difficulty", s.effectiveDifficulty());
        out.put("difficultySet", s.difficultyKeyPresent());
        out.put("strength", s.effectiveStrength().id);
        out.put("spawnRate", s.effectiveSpawnRate().id);
        // The whitelist sync's URL shows; its secret does not, only whether one is set.
        out.put("whitelistSyncUrl", s.whitelistSyncUrl());
        out.put("whitelistSyncSecretSet", !s.whitelistSyncSecret().isEmpty());
        out.put("creatureSpawns", s.creatureSpawns());
        out.put("viewDistance", s.effectiveViewDistance());
        out.put("viewDistanceSet", s.viewDistance() != null);
        out.put("changed", changed);
        return out;
    }

    /**
     * The Halia creature spawn switches for the dashboard: each creature with its switch, names and
     * dimension, and whether the event lock holds them.
     */
    private Map<String, Object> creatureSpawnStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        var lock = rt.activeSpawnLock();
        out.put("locked", lock.isPresent());
        // The reason is set only while a lock is active, and is null otherwise.
        out.put("reason", lock.isPresent() ? "halia_v14_event" : null);
        out.put("lockUntil", lock.map(l -> l.untilInstant().toString()).orElse(null));
        out.put("until", lock.map(l -> l.until().toString()).orElse(null));
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Boolean> toggles = rt.settings().creatureSpawns();
        for (HaliaCreature c : rt.creatures()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", c.id());
            // A creature with no saved toggle counts as on.
            row.put("on", toggles.getOrDefault(c.id(), true));
            row.put("names", c.names());
            row.put("dimension", c.dimension());
            list.add(row);
        }
        out.put("creatures", list);
        out.put("applies", APPLIES_ON_WORLD_LOAD);
        return out;
    }

    /**
     * The whitelist sync's configuration and its last push. The secret is never shown, only whether
     * one is set; an empty URL shows as null.
     */
    private Map<String, Object> whitelistStatus(AgentSettings s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", s.whitelistSyncEnabled());
        // Here an empty URL becomes null; the settings view passes the URL through unchanged.
        out.put("url", s.whitelistSyncUrl().isEmpty() ? null : s.whitelistSyncUrl());
        out.put("secretSet", !s.whitelistSyncSecret().isEmpty());
        var last = rt.whitelistStatus();
        out.put("lastSyncAt", last.lastSyncAt() == null ? null : last.lastSyncAt().toString());
        out.put("lastAdded", last.lastAdded());
        out.put("lastError", last.lastError());
        return out;
    }

    /**
     * The view distance for the dashboard, with the value in the server's own file beside it; a
     * missing or unreadable file shows as null rather than failing the status.
     */
    private Map<String, Object> viewDistanceStatus(AgentSettings s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("value", s.effectiveViewDistance());
        out.put("set", s.viewDistance() != null);
        out.put("default", AgentSettings.DEFAULT_VIEW_DISTANCE);
        out.put("min", AgentSettings.MIN_VIEW_DISTANCE);
        out.put("max", AgentSettings.MAX_VIEW_DISTANCE);
        String inFile = null;
        try {
            inFile = ServerProperties
                    .get(rt.config().serverDir(), "view-distance").orElse(null);
        } catch (IOException | RuntimeException e) {
            inFile = null;
        }
        out.put("serverFile", inFile);
        out.put("applies", "next_start");
        return out;
    }

    /**
     * The difficulty for a dashboard: the strength and spawn rate, the minimum strength, the XHard
     * add-in's state in the server folder, the difficulty lock and the last difficulty change.
     */
    private Map<String, Object> difficultyStatus(AgentSettings s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("value", s.effectiveStrength().id);
        out.put("set", s.strengthKeyPresent());
        out.put("strength", s.effectiveStrength().id);
        out.put("spawnRate", s.effectiveSpawnRate().id);
        out.put("minStrength", rt.minStrength().map(t -> t.id).orElse(null));
        // A failed read is reported in readError rather than passed off as "not installed".
        boolean installed = false;
        Boolean enabled = null;
        String world = null;
        try {
            // The reads run in order; if one throws, the values before it are kept and the rest
            // stay false or null.
            installed = !XHard.installed(rt.config().serverDir()).isEmpty();
            enabled = XHard.enabled(rt.config().serverDir()).orElse(null);
            world = XHard.worldDifficulty(rt.config().serverDir());
        } catch (IOException | RuntimeException e) {
            out.put("readError", "the server folder could not be read for XHard (" + e.getMessage() + ")");
        }
        out.put("xhardInstalled", installed);
        out.put("xhardEnabled", enabled);
        out.put("worldDifficulty", world);
        // XHard is active only when installed, enabled and the world is on hard.
        out.put("xhardActive", installed && Boolean.TRUE.equals(enabled) && "hard".equals(world));
        String level = null;
        try {
            // The level is read only when the add-in is installed.
            level = installed ? XHard.level(rt.config().serverDir()) : null;
        } catch (IOException | RuntimeException e) {
            // An unreadable level is shown as null.
        }
        out.put("xhardLevel", level);

        // Which level is locked, and over which window.
        Map<String, Object> lock = null;
        // A known lock is shown even outside its window; active says whether its window holds now.
        if (rt.knownLock().isPresent()) {
            Manifest.DifficultyLock l = rt.knownLock().get();
            lock = new LinkedHashMap<>();
            lock.put("level", l.level());
            lock.put("from", l.from().toString());
            lock.put("until", l.until().toString());
            lock.put("active", rt.activeLock().isPresent());
        }
        out.put("lock", lock);

        Map<String, Object> last = null;
        if (rt.lastDifficulty().isPresent()) {
            AgentRuntime.DifficultyChange d = rt.lastDifficulty().get();
            last = new LinkedHashMap<>();
            last.put("from", d.from());
            last.put("to", d.to());
            last.put("state", d.state());
            last.put("sentence", d.sentence());
            last.put("at", d.at().toString());
        }
        out.put("last", last);
        return out;
    }

    /**
     * Whether the tunnel is enabled and its status. Playit gets the full story from
     * {@link PlayitTunnel#describe()}; any other tunnel reports only its state.
     */
    private Map<String, Object> tunnelStatus(AgentSettings s) {
        Map<String, Object> tunnel = new LinkedHashMap<>();
        Tunnel t = rt.tunnel();
        if (t instanceof PlayitTunnel playit) {
            // The described keys are copied as they are; enabled below always comes from the
            // settings, even if describe() supplied one.
            tunnel.putAll(playit.describe());
        } else {
            // Other tunnels carry the same keys with nulls, so the status keeps one shape whatever
            // the tunnel.
            tunnel.put("kind", s.tunnelMode());
            tunnel.put("installed", null);
            tunnel.put("claimed", null);
            tunnel.put("state", t.state().name().toLowerCase(Locale.ROOT));
            tunnel.put("address", null);
            tunnel.put("help", null);
        }
        tunnel.put("enabled", s.tunnelEnabled());
        return tunnel;
    }

    /** The newest agent backup, or {@code null} when none has been made. */
    private Map<String, Object> lastBackup() {
        try {
            Optional<WorldBackup.Entry> newest = rt.backups().newest();
            if (newest.isEmpty()) return null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", newest.get().id());
            m.put("madeAt", newest.get().madeAt().toString());
            m.put("bytes", newest.get().bytes());
            return m;
        } catch (IOException e) {
            // A backup folder the agent cannot read is reported as none rather than failing the status.
            return null;
        }
    }

    /** The pending update lines, or an empty list. */
    private List<Object> pending() {
        List<Object> out = new ArrayList<>();
        for (SyncEngine.BrandLine line : rt.pendingUpdate()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("brand", line.brand());
            m.put("from", line.fromVersion());
            m.put("to", line.toVersion());
            out.add(m);
        }
        return out;
    }

    /** The retirement lines of the last sync result. */
    private List<Object> retirements() {
        return retirementsOf(rt.runner().lastResult());
    }

    /** The retirement lines of one sync result: what is due, pending, or already retired. */
    static List<Object> retirementsOf(Optional<SyncEngine.Result> last) {
        List<Object> out = new ArrayList<>();
        if (last.isEmpty()) return out;
        for (SyncEngine.BrandLine line : last.get().lines()) {
            // Brand lines with any other status are skipped, so a result with no retirements gives
            // an empty list.
            String state = switch (line.status()) {
                case RETIRE -> "due";
                case RETIRE_PENDING -> "pending";
                case RETIRED -> "retired";
                default -> null;
            };
            if (state == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("brand", line.brand());
            m.put("state", state);
            m.put("removeAfter", line.removeAfter());
            out.add(m);
        }
        return out;
    }

    /** The most recent sync's outcome, or {@code null} before any sync has run. */
    private Map<String, Object> lastSync() {
        Optional<SyncEngine.Result> last = rt.runner().lastResult();
        if (last.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("outcome", last.get().outcome().name());
        m.put("sentence", last.get().sentence());
        m.put("finishedAt", last.get().finishedAt().toString());
        return m;
    }

    /** The number in {@code text}, {@code fallback} when there is none, or -1 when it is not a number. */
    private static int parseInt(String text, int fallback) {
        if (text == null || text.isBlank()) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A JSON error body with the given status. */
    static Reply error(int code, String message) {
        // Every error reply has the same shape: one "error" key holding the message.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        return new Reply(code, Jsonify.write(body));
    }
}
