package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sellabex.glimpse.core.json.EditableJson;
import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.manifest.HaliaCreature;
import net.sellabex.glimpse.core.tiers.Tiers;

/**
 * The agent and daemon configuration an operator shapes in the panel.
 *
 * <p>Only the keys this class names can be written, and a write sets just the changed keys on the parsed document
 * ({@link EditableJson}) rather than serialising the settings back out, so keys this version does not know are kept.
 */
public record AgentSettings(
    boolean autoUpdate,

    boolean autoBackup,
    int backupIntervalMinutes,
    int backupKeep,
    boolean backupSkipIfIdle,
    String tunnelMode,

    List<String> tunnelCommand,
    String tunnelWorkingDir,
    String difficulty,

    String whitelistSyncUrl,
    String whitelistSyncSecret,
    /**
     * The named strength tier, as its lower case id, or `null` when the configuration does not carry the {@code
     * strength} key.
     */
    String strength,
    String spawnRate,
    /** The creature building blocks switched on or off individually, flat id to enabled. */
    Map<String, Boolean> creatureSpawns,
    /**
     * How far players can see, in chunks, or `null` when not configured.
     */
    Integer viewDistance
) {

    public static final String MODE_NONE = "none";
    public static final String MODE_COMMAND = "command";
    public static final String MODE_PLAYIT = "playit";

    public static final boolean DEFAULT_AUTO_UPDATE = true;
    public static final boolean DEFAULT_AUTO_BACKUP = true;
    public static final int DEFAULT_BACKUP_INTERVAL_MINUTES = 360;
    public static final int MIN_BACKUP_INTERVAL_MINUTES = 15;
    /**
     * 7 * 24 * 60 = 10080 minutes, one week.
     */
    public static final int MAX_BACKUP_INTERVAL_MINUTES = 7 * 24 * 60;
    public static final int DEFAULT_BACKUP_KEEP = 7;
    public static final int MAX_BACKUP_KEEP = 100;
    public static final boolean DEFAULT_BACKUP_SKIP_IF_IDLE = true;
    /** The six named difficulties, easiest first. */
    public static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard", "xhard", "pro");
    public static final String DIFFICULTY_RULE =
        "difficulty must be peaceful, easy, normal, hard, xhard or pro";
    /** What an agent applies when no difficulty is configured. */
    public static final String DEFAULT_DIFFICULTY = "xhard";
    public static final String STRENGTH_RULE =
        "strength must be one of " + String.join(", ", Tiers.strengthIds());
    /**
     * The default is the largest allowed distance.
     */
    public static final int DEFAULT_VIEW_DISTANCE = 32;
    public static final int MIN_VIEW_DISTANCE = 4;
    public static final int MAX_VIEW_DISTANCE = 32;

    public static final String VIEW_DISTANCE_RULE =
        "viewDistance must be a whole number of chunks from " + MIN_VIEW_DISTANCE
            + " to " + MAX_VIEW_DISTANCE;
    public static final String SPAWN_RATE_RULE =
        "spawnRate must be one of " + String.join(", ", Tiers.spawnRateIds());
    /** Every key this class knows. Anything outside it is rejected by {@link #update}. */
    public static final Set<String> KEYS = Set.of(
        "autoUpdate",
        "autoBackup",
        "backupIntervalMinutes",
        "backupKeep",
        "backupSkipIfIdle",
        "tunnelMode",
        "tunnelEnabled",
        "tunnelCommand",
        "tunnelWorkingDir",
        "difficulty",
        "whitelistSyncUrl",
        "whitelistSyncSecret",
        "autoUpdateAgent",

        "strength",
        "spawnRate",
        "creatureSpawns",
        "viewDistance"
    );
    /**
     * Whether the update worker replaces the agent when the manifest names a newer version. On by default; turning it
     * off is for deployments that pin a version or swap the jar by hand.
     */
    public static final boolean DEFAULT_AUTO_UPDATE_AGENT = true;

    public AgentSettings(
        final boolean autoUpdate,
        final boolean autoBackup,
        final int backupIntervalMinutes,
        final int backupKeep,
        final boolean backupSkipIfIdle,

        String tunnelMode,
        List<String> tunnelCommand,
        String tunnelWorkingDir,

        final String difficulty,
        String whitelistSyncUrl,
        String whitelistSyncSecret,

        final String strength,
        final String spawnRate,
        Map<String, Boolean> creatureSpawns,
        final Integer viewDistance
    ) {
        /*
         * Each creature id is checked here, and each value must be set. The map is kept sorted by id.
         */
        final Map<String, Boolean> validatedSpawns = creatureSpawns == null ? Map.of() : creatureSpawns;
        // Ids are checked before the TreeMap copy below, because a TreeMap rejects a null key with
        // a NullPointerException rather than this message.
        for (final var entry : validatedSpawns.entrySet()) {
            if (entry.getKey() == null || !HaliaCreature.ID.matcher(entry.getKey()).matches()) {
                throw new AgentConfigException(
                    "creatureSpawns names a creature id that is not valid (lower-case letters, digits and underscores)"
                );
            }
            if (entry.getValue() == null) {
                throw new AgentConfigException("creatureSpawns." + entry.getKey() + " must be true or false");
            }
        }
        // A TreeMap keeps the ids sorted, and the wrapper makes the stored map read-only.
        creatureSpawns = Collections.unmodifiableMap(new TreeMap<>(validatedSpawns));

        // Both bounds are inclusive: 15 to 10080 minutes.
        if (backupIntervalMinutes < MIN_BACKUP_INTERVAL_MINUTES || backupIntervalMinutes > MAX_BACKUP_INTERVAL_MINUTES) {
            throw new AgentConfigException(
                "backupIntervalMinutes must be between " + MIN_BACKUP_INTERVAL_MINUTES
                    + " and " + MAX_BACKUP_INTERVAL_MINUTES + " (was " + backupIntervalMinutes + ")"
            );
        }
        if (backupKeep < 1 || backupKeep > MAX_BACKUP_KEEP) {
            throw new AgentConfigException(
                "backupKeep must be between 1 and " + MAX_BACKUP_KEEP + " (was " + backupKeep + ")"
            );
        }

        final var command = tunnelCommand == null ? List.<String>of() : tunnelCommand;
        // List.copyOf below rejects null elements, so this check gives a configuration error
        // instead of a NullPointerException.
        for (final var token : command) {
            if (token == null || token.isBlank()) {
                throw new AgentConfigException("tunnelCommand must not contain an empty entry");
            }
        }
        tunnelCommand = List.copyOf(command);
        tunnelWorkingDir = tunnelWorkingDir == null ? "" : tunnelWorkingDir;

        tunnelMode = tunnelMode == null ? MODE_NONE : tunnelMode;
        if (!Set.of(MODE_NONE, MODE_COMMAND, MODE_PLAYIT).contains(tunnelMode)) {
            throw new AgentConfigException(
                "tunnelMode must be \"" + MODE_NONE + "\", \"" + MODE_COMMAND
                    + "\" or \"" + MODE_PLAYIT + "\" (was \"" + tunnelMode + "\")"
            );
        }
        // A command-mode tunnel needs a program to run; the other modes accept an empty list.
        if (MODE_COMMAND.equals(tunnelMode) && command.isEmpty()) {
            throw new AgentConfigException(
                "tunnelMode is \"" + MODE_COMMAND + "\", so tunnelCommand must name the tunnel program"
            );
        }

        /*
         * null is kept as null rather than widened to the default, so difficultyKeyPresent can tell the two apart.
         */
        if (difficulty != null && !DIFFICULTIES.contains(difficulty)) {
            throw new AgentConfigException("difficulty must be peaceful, easy, normal, hard, xhard or pro (was \""
                + difficulty + "\")");
        }
        /*
         * Strength and spawn rate are checked against the tier table.
         */
        if (strength != null && Tiers.Strength.of(strength).isEmpty()) {
            throw new AgentConfigException(STRENGTH_RULE + " (was \"" + strength + "\")");
        }
        if (spawnRate != null && Tiers.SpawnRate.of(spawnRate).isEmpty()) {
            throw new AgentConfigException(SPAWN_RATE_RULE + " (was \"" + spawnRate + "\")");
        }
        // Both bounds are inclusive: 4 to 32 chunks.
        if (viewDistance != null && (viewDistance < MIN_VIEW_DISTANCE || viewDistance > MAX_VIEW_DISTANCE)) {
            throw new AgentConfigException(VIEW_DISTANCE_RULE + " (was " + viewDistance + ")");
        }

        // An empty URL means sync is off. Sync runs only when both the URL and the secret are
        // non-empty.
        whitelistSyncUrl = whitelistSyncUrl == null ? "" : whitelistSyncUrl;
        whitelistSyncSecret = whitelistSyncSecret == null ? "" : whitelistSyncSecret;
        if (!whitelistSyncUrl.isEmpty() && !validHttpUrl(whitelistSyncUrl)) {
            throw new AgentConfigException("whitelistSyncUrl must be an http or https address with a host");
        }

        this.autoUpdate = autoUpdate;
        this.autoBackup = autoBackup;
        this.backupIntervalMinutes = backupIntervalMinutes;
        this.backupKeep = backupKeep;
        this.backupSkipIfIdle = backupSkipIfIdle;
        this.tunnelMode = tunnelMode;
        this.tunnelCommand = tunnelCommand;
        this.tunnelWorkingDir = tunnelWorkingDir;
        this.difficulty = difficulty;
        this.whitelistSyncUrl = whitelistSyncUrl;
        this.whitelistSyncSecret = whitelistSyncSecret;

        this.strength = strength;
        this.spawnRate = spawnRate;
        this.creatureSpawns = creatureSpawns;
        this.viewDistance = viewDistance;
    }

    /**
     * The view distance the agent applies: the configured chunk count, or the default of 32 when none is named.
     */
    public int effectiveViewDistance() {
        return viewDistance != null ? viewDistance : DEFAULT_VIEW_DISTANCE;
    }

    public boolean whitelistSyncEnabled() {
        return !whitelistSyncUrl.isEmpty() && !whitelistSyncSecret.isEmpty();
    }

    /** Never reveal the shared secret, even in a stray log line. */
    @Override
    public String toString() {
        return "AgentSettings[autoUpdate=" + autoUpdate + ", autoBackup=" + autoBackup
            + ", tunnelMode=" + tunnelMode + ", difficulty=" + difficulty + ", strength=" + strength
            + ", spawnRate=" + spawnRate + ", whitelistSyncUrl=" + whitelistSyncUrl
            + ", whitelistSyncSecret=" + (whitelistSyncSecret.isEmpty() ? "unset" : "set") + "]";
    }

    private static boolean validHttpUrl(final String value) {
        try {
            final var uri = new URI(value);
            final var scheme = uri.getScheme();
            // The scheme is matched ignoring case. A host is required, and any query or fragment
            // is refused.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
        } catch (final URISyntaxException e) {
            return false;
        }
    }

    /** Whether the configuration names a difficulty at all. An absent key means the agent applies its own default. */
    public boolean difficultyKeyPresent() {
        return difficulty != null;
    }

    /** The difficulty the agent applies: the configured one, or the default when none is named. */
    public String effectiveDifficulty() {
        return difficulty == null ? DEFAULT_DIFFICULTY : difficulty;
    }

    /** Whether a strength was named, as opposed to derived from {@code difficulty}. */
    public boolean strengthKeyPresent() {
        return strength != null;
    }

    /**
     * The strength the agent applies.
     *
     * <p>A named {@code strength} wins outright; otherwise it is derived from {@code difficulty}.
     */
    public Tiers.Strength effectiveStrength() {
        if (strength != null) {
            // This cannot throw: the constructor already checked the same lookup.
            return Tiers.Strength.of(strength).orElseThrow();
        }
        return Tiers.migrateDifficulty(difficulty);
    }

    /** The spawn rate the agent applies: the named one, or the default. */
    public Tiers.SpawnRate effectiveSpawnRate() {
        return spawnRate != null
            ? Tiers.SpawnRate.of(spawnRate).orElseThrow()
            : Tiers.DEFAULT_SPAWN_RATE;
    }

    /** Whether the tunnel should be running, which is any mode but none. */
    public boolean tunnelEnabled() {
        return !MODE_NONE.equals(tunnelMode);
    }

    /** Reads the settings from the configuration file; absent keys take their defaults. */
    public static AgentSettings read(final Path configFile) throws IOException {
        return fromMap(load(configFile));
    }

    /**
     * The result of an update: the resulting settings, and the setting names that were actually written.
     *
     * <p>Only supplied keys enter {@code changedKeys}. A key filled in from its default does not.
     */
    public record Applied(AgentSettings settings, List<String> changedKeys) {

    }

    /**
     * Applies a batch of changed settings to the file and returns the resulting settings.
     *
     * <p>The changes are merged over the current file and validated as a whole first; then only the changed keys are
     * set on the parsed document, which is written to a temporary file and moved over the original.
     */
    public static Applied update(final Path configFile, final Map<String, Object> changes) throws IOException {
        /*
         * tunnelEnabled is accepted and saved as tunnelMode, unless tunnelMode is given as well.
         */
        final Map<String, Object> normalised;
        // The older boolean maps only TRUE to command mode; false, null or any other value maps to
        // none. An explicit `tunnelMode` in the same batch wins.
        if (changes.containsKey("tunnelEnabled")) {
            final var adapted = new LinkedHashMap<>(changes);
            final var enabled = adapted.remove("tunnelEnabled");
            if (!adapted.containsKey("tunnelMode")) {
                adapted.put("tunnelMode", Boolean.TRUE.equals(enabled) ? MODE_COMMAND : MODE_NONE);
            }
            normalised = adapted;
        } else {
            normalised = changes;
        }

        // Unknown keys are refused before anything is read or written.
        for (final var key : normalised.keySet()) {
            if (!KEYS.contains(key)) {
                throw new AgentConfigException("\"" + key + "\" is not a setting the agent can change");
            }
        }

        /*
         * Merge the new values over the current ones and validate the result, so a change that would make the
         * file unreadable is refused here rather than written out.
         */
        final var current = load(configFile);
        final var merged = new LinkedHashMap<>(current);
        merged.putAll(normalised);
        // Validation runs on the merged map, so a bad value throws here and the file is never
        // touched.
        final var settings = fromMap(merged);
        // autoUpdateAgent is no field of the record, so fromMap does not check it.
        bool(merged, "autoUpdateAgent", DEFAULT_AUTO_UPDATE_AGENT);

        // The file is parsed again as an editable tree so that unknown keys and the existing
        // layout survive the write.
        final var existing = Files.readString(configFile, StandardCharsets.UTF_8);
        final var root = EditableJson.parseObject(existing);
        for (final var change : normalised.entrySet()) {
            // toValue throws on a null or unsupported value. That still happens before the
            // temporary file is written, so the original stays intact.
            root.set(change.getKey(), toValue(change.getValue()));
        }
        // The temporary file sits beside the target, keeping the move on one filesystem so it can
        // be atomic; for example, `agent.json` becomes `agent.json.tmp`.
        final var temp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        Files.writeString(temp, EditableJson.write(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING);
        }
        // The keys are reported sorted. A translated `tunnelEnabled` is reported as `tunnelMode`.
        return new Applied(settings, normalised.keySet().stream().sorted().toList());
    }

    /**
     * Whether the automatic update worker may replace the agent's own jar.
     *
     * <p>The file is read on every call, and a file that cannot be read answers with the default.
     */
    public static boolean autoUpdateAgent(final Path configFile) {
        // A malformed file, or a non-boolean `autoUpdateAgent`, raises an unchecked
        // AgentConfigException, which is caught here, so the answer falls back to on.
        try {
            final var map = load(configFile);
            return bool(map, "autoUpdateAgent", DEFAULT_AUTO_UPDATE_AGENT);
        } catch (final IOException | RuntimeException unreadable) {
            return DEFAULT_AUTO_UPDATE_AGENT;
        }
    }

    /** Parses the configuration file, which must hold one JSON object. */
    private static Map<String, Object> load(final Path configFile) throws IOException {
        final Object parsed;
        try {
            // Any parse failure from the JSON reader is reported as a configuration error naming
            // the problem.
            parsed = MiniJson.parse(Files.readString(configFile, StandardCharsets.UTF_8));
        } catch (final RuntimeException invalidJson) {
            throw new AgentConfigException("the configuration file is not valid JSON: " + invalidJson.getMessage());
        }
        if (parsed instanceof Map<?, ?> raw) {
            final var out = new LinkedHashMap<String, Object>();
            for (final var entry : raw.entrySet()) {
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return out;
        }
        throw new AgentConfigException("the configuration file must hold one JSON object");
    }

    private static AgentSettings fromMap(final Map<String, Object> map) {
        /*
         * A file that names a mode uses it. One that does not may still carry the older tunnelEnabled boolean, which
         * is read so an upgrade does not turn off a tunnel that was running.
         */
        final String mode;
        // A present `tunnelMode` wins even if `tunnelEnabled` is also in the file.
        if (map.containsKey("tunnelMode")) {
            mode = text(map, "tunnelMode");
        } else {
            mode = bool(map, "tunnelEnabled", false) ? MODE_COMMAND : MODE_NONE;
        }
        return new AgentSettings(
            bool(map, "autoUpdate", DEFAULT_AUTO_UPDATE),
            bool(map, "autoBackup", DEFAULT_AUTO_BACKUP),
            integer(map, "backupIntervalMinutes", DEFAULT_BACKUP_INTERVAL_MINUTES),
            integer(map, "backupKeep", DEFAULT_BACKUP_KEEP),
            bool(map, "backupSkipIfIdle", DEFAULT_BACKUP_SKIP_IF_IDLE),
            mode,
            strings(map, "tunnelCommand"),
            text(map, "tunnelWorkingDir"),
            /*
             * Absent and null both mean "not chosen here".
             */

            map.containsKey("difficulty") && map.get("difficulty") != null ? text(map, "difficulty") : null,
            text(map, "whitelistSyncUrl"),
            text(map, "whitelistSyncSecret"),

            /*
             * Strength and spawn rate are lower-cased so every comparison sees one spelling.
             */
            map.get("strength") != null ? text(map, "strength").toLowerCase(Locale.ROOT) : null,
            map.get("spawnRate") != null ? text(map, "spawnRate").toLowerCase(Locale.ROOT) : null,
            creatureSpawns(map),
            map.get("viewDistance") != null
                ? integer(map, "viewDistance", DEFAULT_VIEW_DISTANCE)
                : null
        );
    }

    private static Map<String, Boolean> creatureSpawns(final Map<String, Object> map) {
        if (!map.containsKey("creatureSpawns") || map.get("creatureSpawns") == null) {
            return Map.of();
        }
        if (!(map.get("creatureSpawns") instanceof Map<?, ?> raw)) {
            throw new AgentConfigException("creatureSpawns must be an object of creature id to true or false");
        }
        final var out = new LinkedHashMap<String, Boolean>();
        for (final var entry : raw.entrySet()) {
            // A null or non-boolean value is refused here with the same message the constructor
            // uses.
            if (!(entry.getValue() instanceof Boolean enabled)) {
                throw new AgentConfigException("creatureSpawns." + entry.getKey() + " must be true or false");
            }
            out.put(String.valueOf(entry.getKey()), enabled);
        }
        return out;
    }

    private static boolean bool(final Map<String, Object> map, final String key, final boolean fallback) {
        if (!map.containsKey(key)) {
            return fallback;
        }
        if (map.get(key) instanceof Boolean b) {
            return b;
        }
        throw new AgentConfigException(key + " must be true or false");
    }

    private static int integer(final Map<String, Object> map, final String key, final int fallback) {
        if (!map.containsKey(key)) {
            return fallback;
        }
        // Numbers arrive as Double. 360.0 is accepted as 360, while 3.5, NaN and anything beyond
        // the int range are refused. A JSON null is refused too.
        if (map.get(key) instanceof Double number
            && number == Math.rint(number)
            && !(Math.abs(number) > Integer.MAX_VALUE))
        {
            return number.intValue();
        }
        throw new AgentConfigException(key + " must be a whole number");
    }

    private static String text(final Map<String, Object> map, final String key) {
        // Absent and null both read as an empty string, and surrounding whitespace is trimmed.
        if (!map.containsKey(key) || map.get(key) == null) {
            return "";
        }
        if (map.get(key) instanceof String value) {
            return value.trim();
        }
        throw new AgentConfigException(key + " must be a string");
    }

    private static List<String> strings(final Map<String, Object> map, final String key) {
        if (!map.containsKey(key)) {
            return List.of();
        }
        if (map.get(key) instanceof List<?> list) {
            final var out = new ArrayList<String>();
            for (final var item : list) {
                if (item instanceof String value) {
                    out.add(value);
                } else {
                    throw new AgentConfigException(key + " must be a list of strings");
                }
            }
            return out;
        }
        throw new AgentConfigException(key + " must be a list of strings");
    }

    private static EditableJson.Value toValue(final Object value) {
        if (value instanceof Boolean b) {
            return new EditableJson.BoolValue(b);
        }
        if (value instanceof Double number) {
            // Whole numbers are written without a fraction, so 360.0 is saved as 360.
            return number == Math.rint(number)
                ? EditableJson.NumberValue.ofInt(number.longValue())
                : EditableJson.NumberValue.ofDouble(number);
        }
        if (value instanceof String text) {
            return new EditableJson.StringValue(text);
        }
        if (value instanceof Map<?, ?> map) {
            final var object = new EditableJson.ObjectValue();
            for (final var entry : map.entrySet()) {
                object.set(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List<?> list) {
            final var array = new EditableJson.ArrayValue();
            for (final var item : list) {
                // Items are written as strings, since the only list setting, `tunnelCommand`,
                // holds strings.
                array.items().add(new EditableJson.StringValue(String.valueOf(item)));
            }
            return array;
        }
        throw new AgentConfigException("unsupported value type in a settings change");
    }
}
