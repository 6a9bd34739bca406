package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sellabex.glimpse.core.brand.BrandInstall;
import net.sellabex.glimpse.core.json.EditableJson;
import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.tiers.Tiers;

/**
 * The state of Corvus X-Hard on the server, as one place sees it.
 *
 * <p>The mod keeps its settings in {@code config/corvus-xhard.json}; Corvus
 * reads it with {@link MiniJson} and writes it with {@link EditableJson}. The
 * vanilla difficulty lives in {@code server.properties}.
 */
public final class XHard {

    public static final String MOD_ID = "corvus_xhard";

    /** The ability the rate levels up. */
    public static final String BLOCK = "xhard";

    /** Its config inside the server. */
    static final String CONFIG_PATH = "config/corvus-xhard.json";

    /** The level a feature is set to. Anything else reads as {@link #LEVEL_XHARD}. */
    public static final String LEVEL_XHARD = "xhard";
    public static final String LEVEL_PRO = "pro";

    /** The first version of Corvus X-Hard that has Pro-Mode. */
    public static final String PRO_MIN_VERSION = "1.1.0";

    /** The first version of the mod that knows tiers. */
    public static final String TIERS_MIN_VERSION = "2.0.0";

    /** The first version of the mod with a lever over hostile spawning. */
    public static final String TOP_SPAWN_MIN_VERSION = "2.1.0";

    /** When the config was last changed, as an ISO-8601 instant. */
    public static final String CHANGED_AT = "changedAt";

    /** Who changed it last, e.g. {@link #BY_AGENT}. */
    public static final String CHANGED_BY = "changedBy";

    public static final String BY_AGENT = "agent";
    public static final String BY_IN_GAME = "in-game";
    public static final String BY_CONSOLE = "console";

    /** The first version of the mod with in-game changes. */
    public static final String IN_GAME_MIN_VERSION = "2.0.1";

    /** The vanilla key in server.properties. */
    static final String DIFFICULTY_KEY = "difficulty";

    private XHard() {
    }

    /** Every X-Hard mod jar there is at {@code serverDir}. Empty is "not installed". */
    public static List<BrandInstall.Found> installed(Path serverDir) {
        // Every jar carrying MOD_ID is returned, so more than one install can show up.
        return BrandInstall.findAll(serverDir.resolve("mods"), Set.of(MOD_ID));
    }

    /**
     * Whether X-Hard is {@code enabled} in the server's config.
     *
     * @return {@code true}/{@code false} for what the config says, empty when
     *         there is no config or it holds no boolean {@code enabled}
     * @throws IOException if the config exists and cannot be read
     */
    public static Optional<Boolean> enabled(Path serverDir) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        if (!Files.isRegularFile(file)) {
            // no config yet: not enabled, but not *disabled* either
            return Optional.empty();
        }
        Map<String, Object> map;
        try {
            map = MiniJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // MiniJson's runtime errors become an IOException that names the file. level() and
            // configString() do the same.
            throw new IOException(CONFIG_PATH + " is not valid JSON: " + e.getMessage(), e);
        }
        Object value = map.get("enabled");
        // Only a JSON boolean counts, so a string "true" reads as empty.
        return value instanceof Boolean b ? Optional.of(b) : Optional.empty();
    }

    /**
     * Sets {@code enabled} in the mod's config, keeping the rest of the file.
     */
    public static void setEnabled(Path serverDir, boolean on) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        EditableJson.ObjectValue root = Files.isRegularFile(file)
                ? EditableJson.parseObject(Files.readString(file, StandardCharsets.UTF_8))
                : new EditableJson.ObjectValue();
        // Only "enabled" is changed, and the other keys of the file stay as they were.
        root.set("enabled", new EditableJson.BoolValue(on));
        // The config folder is created for the first write.
        Files.createDirectories(file.getParent());
        writeAtomically(file, EditableJson.write(root) + System.lineSeparator());
    }

    /**
     * The {@code level} the config is set to.
     *
     * <p>No config, or anything but {@code pro}, reads as {@code xhard}.
     */
    public static String level(Path serverDir) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        if (!Files.isRegularFile(file)) {
            return LEVEL_XHARD;
        }
        Map<String, Object> map;
        try {
            map = MiniJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException(CONFIG_PATH + " is not valid JSON: " + e.getMessage(), e);
        }
        // The comparison is case-sensitive, so "Pro" reads as xhard.
        return LEVEL_PRO.equals(map.get("level")) ? LEVEL_PRO : LEVEL_XHARD;
    }

    /**
     * Writes {@code enabled} and {@code level} together, keeping the rest of
     * the file.
     */
    public static void setLevel(Path serverDir, boolean on, String level) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        EditableJson.ObjectValue root = Files.isRegularFile(file)
                ? EditableJson.parseObject(Files.readString(file, StandardCharsets.UTF_8))
                : new EditableJson.ObjectValue();
        root.set("enabled", new EditableJson.BoolValue(on));
        // The level is written as given, without a check. level() reads anything but "pro" as
        // xhard.
        root.set("level", new EditableJson.StringValue(level));
        Files.createDirectories(file.getParent());
        writeAtomically(file, EditableJson.write(root) + System.lineSeparator());
    }

    /**
     * What one string setting of the config holds.
     *
     * @return the value, or {@code null} when there is no config or the key
     *         does not hold a string
     * @throws IOException if the config exists and is not valid JSON
     */
    public static String configString(Path serverDir, String key) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Map<String, Object> map;
        try {
            map = MiniJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException(CONFIG_PATH + " is not valid JSON: " + e.getMessage(), e);
        }
        // A number or boolean under the key gives null, the same as no key.
        return map.get(key) instanceof String v ? v : null;
    }

    /**
     * Writes the tiers into the mod's config and enables it.
     *
     * <p>{@code level} is derived from the strength rather than passed in:
     * {@code pro} for Pro strength and above, {@code xhard} otherwise. A
     * {@code null} {@code minStrength} removes the key.
     */
    public static void setTiers(Path serverDir, String strength, String spawnRate, String minStrength) throws IOException {
        setTiers(serverDir, strength, spawnRate, minStrength, null);
    }

    /**
     * As {@link #setTiers(Path, String, String, String)}; when
     * {@code changedAt} is given, the change is also stamped as the agent's
     * in the same write.
     */
    public static void setTiers(Path serverDir, String strength, String spawnRate, String minStrength, Instant changedAt) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        EditableJson.ObjectValue root = Files.isRegularFile(file)
                ? EditableJson.parseObject(Files.readString(file, StandardCharsets.UTF_8))
                : new EditableJson.ObjectValue();
        // Writing tiers always turns the mod on.
        root.set("enabled", new EditableJson.BoolValue(true));
        root.set("strength", new EditableJson.StringValue(strength));
        root.set("spawnRate", new EditableJson.StringValue(spawnRate));
        if (minStrength != null) {
            root.set("minStrength", new EditableJson.StringValue(minStrength));
        } else {
            root.remove("minStrength");
        }
        // An unknown strength gives false, and so xhard. The ordinal comparison counts every tier
        // declared after PRO as Pro or above.
        boolean proOrAbove = Tiers.Strength.of(strength).map(t -> t.ordinal() >= Tiers.Strength.PRO.ordinal()).orElse(false);
        root.set("level", new EditableJson.StringValue(proOrAbove ? LEVEL_PRO : LEVEL_XHARD));
        // who set it — only when a time is given
        if (changedAt != null) {
            // Instant.toString() gives the ISO-8601 form that CHANGED_AT holds.
            root.set(CHANGED_AT, new EditableJson.StringValue(changedAt.toString()));
            root.set(CHANGED_BY, new EditableJson.StringValue(BY_AGENT));
        }
        Files.createDirectories(file.getParent());
        writeAtomically(file, EditableJson.write(root) + System.lineSeparator());
    }

    /**
     * Notes in the mod's config that what it holds is the agent's doing.
     *
     * <p>Without a mod config there is nothing to stamp, and that is not an
     * error.
     */
    public static void stampAgent(Path serverDir, Instant at) throws IOException {
        Path file = serverDir.resolve(CONFIG_PATH);
        // A missing config is left missing rather than created just to hold the stamp.
        if (!Files.isRegularFile(file)) {
            return;
        }
        EditableJson.ObjectValue root = EditableJson.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        root.set(CHANGED_AT, new EditableJson.StringValue(at.toString()));
        root.set(CHANGED_BY, new EditableJson.StringValue(BY_AGENT));
        writeAtomically(file, EditableJson.write(root) + System.lineSeparator());
    }

    /**
     * The vanilla difficulty from server.properties, or {@code null} when the
     * file or the key is missing.
     */
    public static String worldDifficulty(Path serverDir) throws IOException {
        Path file = serverDir.resolve("server.properties");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // Only the exact prefix "difficulty=" counts, so "difficulty = hard" is not found. The
        // first match is returned.
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            if (line.startsWith(DIFFICULTY_KEY + "=")) {
                return line.substring((DIFFICULTY_KEY + "=").length()).trim();
            }
        }
        return null;
    }

    /**
     * Sets the vanilla difficulty in server.properties — line by line, the
     * other lines intact; the key is appended when it is missing.
     */
    public static void setServerDifficulty(Path serverDir, String value) throws IOException {
        Path file = serverDir.resolve("server.properties");
        List<String> lines = Files.isRegularFile(file)
                ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1))
                : new ArrayList<>();
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            // Every matching line is replaced, not only the first.
            if (lines.get(i).startsWith(DIFFICULTY_KEY + "=")) {
                lines.set(i, DIFFICULTY_KEY + "=" + value);
                replaced = true;
            }
        }
        if (!replaced) {
            // This also covers a missing file, which is then created holding only this line.
            lines.add(DIFFICULTY_KEY + "=" + value);
        }
        // Lines are joined with the platform separator, and one is added at the end.
        // Written back in the ISO-8859-1 it was read in, so every other line keeps its bytes.
        writeAtomically(file, String.join(System.lineSeparator(), lines) + System.lineSeparator(),
                StandardCharsets.ISO_8859_1);
    }

    private static void writeAtomically(Path file, String text) throws IOException {
        writeAtomically(file, text, StandardCharsets.UTF_8);
    }

    private static void writeAtomically(Path file, String text, Charset charset) throws IOException {
        // The temp file sits beside the target in the same folder. Writing it truncates a leftover
        // from an earlier run.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text, charset);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // On a file system without atomic moves, the file is still replaced, just not in one
            // step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
