package net.sellabex.glimpse.core.agentsetup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.sellabex.glimpse.core.brand.BrandInstall;
import net.sellabex.glimpse.core.brand.BrandJar;
import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.manifest.Brand;

/**
 * Writes the three files on the server side. Friendly to an existing install:
 * the config is never overwritten.
 */
public final class AgentSetup {

    public static final String CONFIG_NAME = "corvus-agent.json";
    public static final String BAT_NAME = "start-with-corvus.bat";
    public static final String SH_NAME = "start-with-corvus.sh";
    public static final String README_NAME = "corvus-agent-README.md";
    public static final String JAR_NAME = "corvus-agent.jar";

    /** Length of the bearer token. */
    public static final int TOKEN_CHARACTERS = 48;

    /** Used when no brand was detected. */
    public static final String PLACEHOLDER_BRAND = "tsubomi";
    /** Used when there is no server jar to guess. */
    private static final String PLACEHOLDER_JAR = "fabric-server-launch.jar";
    private static final int DEFAULT_POLL_MINUTES = 10;

    // A script line whose first word is java.
    private static final Pattern JAVA_LINE = Pattern.compile("(?i)^[@\"']*java\\s+(.*)$");
    private static final Pattern SERVER_JAR =
            Pattern.compile("(?i)^(fabric-server.*|server)\\.jar$");

    /** The vanilla default port, used when server.properties is absent. */
    public static final int DEFAULT_SERVER_PORT = 25565;

    /**
     * What the guesser decided about the launch command.
     *
     * @param command     the launch command, word by word
     * @param note        readable summary of where the command came from
     * @param placeholder true when it could only invent the command, which means
     *                    "edit this before starting the agent"
     */
    public record Guess(List<String> command, String note, boolean placeholder) {}

    /** Which files were written on this run and which had to be kept as they are. */
    public record Result(
            List<String> written,
            List<String> brands,
            boolean brandsFound,
            Guess guess,
            boolean configKept,
            List<String> scriptsKept) {}

    private AgentSetup() {}

    /**
     * Writes everything into {@code serverDir}. Returns which files appeared and
     * which were left untouched, so the caller can say what it did.
     */
    public static Result write(Path serverDir, String jarName, SecureRandom random)
            throws IOException {
        // The guess comes before the start scripts are written. The agent's own start scripts have
        // their own "java -jar" line, so guessCommand passes over them, also when they are left
        // from an earlier run, rather than read them back as the server's command.
        Guess guess = guessCommand(serverDir);
        List<String> written = new ArrayList<>();
        List<String> scriptsKept = new ArrayList<>();

        List<String> brands = detectBrands(serverDir);
        boolean found = !brands.isEmpty();
        if (!found) {
            // The config's brand list is never empty; brandsFound tells the caller whether this
            // was only the placeholder.
            brands = List.of(PLACEHOLDER_BRAND);
        }

        Path config = serverDir.resolve(CONFIG_NAME);
        boolean configKept = Files.exists(config);
        if (!configKept) {
            // CREATE_NEW fails instead of overwriting if a config appears between the exists check
            // and this write.
            Files.writeString(config,
                    configJson(guess.command(), brands, newToken(random), serverPort(serverDir)),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            written.add(CONFIG_NAME);
        }

        // The start scripts never replace one that is already there.
        for (String[] script : new String[][]{
                {BAT_NAME, batText(jarName)},
                {SH_NAME, shText(jarName)}}) {
            Path file = serverDir.resolve(script[0]);
            // An existing script is kept even when its text differs from what would be written
            // now.
            if (Files.exists(file)) {
                scriptsKept.add(script[0]);
                continue;
            }
            Files.writeString(file, script[1], StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            written.add(script[0]);
        }

        return new Result(List.copyOf(written), List.copyOf(brands), found, guess,
                configKept, List.copyOf(scriptsKept));
    }

    /**
     * Which of the installable brands this server has in its mods folder.
     * Client-only brands are skipped.
     */
    public static List<String> detectBrands(Path serverDir) {
        Path mods = BrandInstall.modsFolderOf(serverDir);
        List<String> found = new ArrayList<>();
        for (Brand brand : Brand.values()) {
            if (brand.isClientOnly()) {
                continue;
            }
            if (!BrandInstall.findAll(mods, BrandJar.acceptedModIds(brand.block(), null)).isEmpty()) {
                found.add(brand.block());
            }
        }
        return List.copyOf(found);
    }

    /**
     * The start command as the server operator would write it, guessed only from
     * what already sits next to the server. Never executes anything.
     */
    public static Guess guessCommand(Path serverDir) {
        for (Path script : scripts(serverDir)) {
            String text;
            try {
                // A script that cannot be read, or is not valid UTF-8, is skipped and the next one
                // is tried.
                text = Files.readString(script, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ex) {
                continue;
            }
            // The agent's own generated start script runs the agent, not the server; a hand-edited
            // one no longer matches its template and is read as any other script.
            boolean bat = script.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bat");
            if (AgentScriptMigration.isGeneratedScript(text, bat)) {
                continue;
            }
            for (String line : text.lines().toList()) {
                // Trimming lets indented lines match. Leading @ and quote characters are allowed,
                // so "@java -jar x.jar" counts too.
                Matcher m = JAVA_LINE.matcher(line.trim());
                if (!m.matches()) {
                    continue;
                }
                List<String> args = splitArguments(m.group(1));
                // Only a "pause" that is the last word of the same line is dropped. A pause on its
                // own line never matches JAVA_LINE anyway.
                if (!args.isEmpty() && args.get(args.size() - 1).equalsIgnoreCase("pause")) {
                    args.remove(args.size() - 1); // a habit of the .bat scripts
                }
                // A bare "java" with no arguments is no command, so the search goes on.
                if (args.isEmpty()) {
                    continue;
                }
                List<String> command = new ArrayList<>();
                // The first word is always plain "java", whatever prefix the script line had.
                command.add("java");
                command.addAll(args);
                // The first matching line of the first script wins, and .bat files are checked
                // before .sh.
                return new Guess(List.copyOf(command),
                        "The command was read from " + script.getFileName() + ".", false);
            }
        }

        List<String> serverJars = new ArrayList<>();
        try (Stream<Path> files = Files.list(serverDir)) {
            files.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(name -> SERVER_JAR.matcher(name).matches())
                    .sorted()
                    .forEach(serverJars::add);
        } catch (IOException ignored) {
            // an unreadable folder yields the placeholder
        }
        // Only an unambiguous single match is used. With none, or with both
        // fabric-server-launch.jar and server.jar present, the placeholder is returned.
        if (serverJars.size() == 1) {
            return new Guess(List.of("java", "-Xmx4G", "-jar", serverJars.get(0), "nogui"),
                    "The command was built from the server jar " + serverJars.get(0)
                            + " (4 GB of memory, nogui).",
                    false);
        }
        return new Guess(List.of("java", "-Xmx4G", "-jar", PLACEHOLDER_JAR, "nogui"),
                "WARNING: no start script or server jar was found in this folder, so the command "
                        + "is a placeholder. Edit \"serverCommand\" before starting the agent.",
                true);
    }

    /** Splits a command line; double quotes group, and the backslash is kept literally. */
    public static List<String> splitArguments(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean started = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quotes toggle grouping and are dropped, so -jar "my server.jar" nogui gives [-jar,
            // my server.jar, nogui]. A pair of quotes with nothing between them still gives one
            // empty argument. An unclosed quote runs to the end of the text.
            if (c == '"') {
                inQuotes = !inQuotes;
                started = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (started) {
                    out.add(current.toString());
                    current.setLength(0);
                    started = false;
                }
            } else {
                current.append(c);
                started = true;
            }
        }
        if (started) {
            out.add(current.toString());
        }
        return out;
    }

    /** 48 characters of URL-safe base64, from 36 bytes of the given source. */
    public static String newToken(SecureRandom random) {
        // 36 bytes is a multiple of 3, so base64 gives exactly 36 / 3 * 4 = 48 characters with no
        // padding.
        byte[] bytes = new byte[36];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        if (token.length() != TOKEN_CHARACTERS) {
            throw new IllegalStateException("the token has " + token.length() + " characters");
        }
        return token;
    }

    /**
     * The server's port, read from server.properties. Falls back to the vanilla
     * default when the file says nothing usable.
     */
    public static int serverPort(Path serverDir) {
        Path file = serverDir.resolve("server.properties");
        if (!Files.isRegularFile(file)) {
            return DEFAULT_SERVER_PORT;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
            // A missing key turns into "", which fails to parse and so gives the default, as a
            // non-numeric value does.
            int port = Integer.parseInt(props.getProperty("server-port", "").trim());
            // Ports outside 1..65535 give the default rather than an unusable number.
            return port >= 1 && port <= 65535 ? port : DEFAULT_SERVER_PORT;
        } catch (IOException | NumberFormatException ex) {
            return DEFAULT_SERVER_PORT;
        }
    }

    /** The whole config file, with the default status port. */
    public static String configJson(List<String> command, List<String> brands, String token) {
        return configJson(command, brands, token, DEFAULT_SERVER_PORT);
    }

    public static String configJson(
            List<String> command, List<String> brands, String token, int statusPort) {
        StringBuilder commandJson = new StringBuilder("[");
        for (int i = 0; i < command.size(); i++) {
            if (i > 0) {
                commandJson.append(", ");
            }
            commandJson.append(quote(command.get(i)));
        }
        commandJson.append(']');

        StringBuilder brandJson = new StringBuilder("[");
        for (int i = 0; i < brands.size(); i++) {
            if (i > 0) {
                brandJson.append(", ");
            }
            brandJson.append(quote(brands.get(i)));
        }
        brandJson.append(']');

        return "{\n"
                + "  \"mode\": \"managed\",\n"
                + "  \"serverDir\": \".\",\n"
                + "  \"brands\": " + brandJson + ",\n"
                + "  \"token\": " + quote(token) + ",\n"
                + "  \"listenPort\": 0,\n"
                + "  \"statusPort\": " + statusPort + ",\n"
                + "  \"serverCommand\": " + commandJson + ",\n"
                + "  \"pollMinutes\": " + DEFAULT_POLL_MINUTES + ",\n"
                + "  \"restartOnCrash\": true\n"
                + "}\n";
    }

    public static String batText(String jarName) {
        // %~dp0 expands to the script's own folder, with a trailing backslash, so the jar and
        // config are found whatever the working directory is. The final pause keeps the console
        // window open after java exits.
        return "@echo off\r\n"
                + "title Corvus server\r\n"
                + "java -jar \"%~dp0" + jarName + "\" --config \"%~dp0" + CONFIG_NAME + "\"\r\n"
                + "pause\r\n";
    }

    public static String shText(String jarName) {
        // The cd makes the relative jar and config names resolve next to the script. exec replaces
        // the shell, so java receives the signals sent to the script's process.
        return "#!/bin/sh\n"
                + "cd \"$(dirname \"$0\")\" || exit 1\n"
                + "exec java -jar " + jarName + " --config " + CONFIG_NAME + "\n";
    }

    /** True when a start script in the folder already runs java. */
    public static boolean hasJavaStart(Path serverDir) {
        for (Path script : scripts(serverDir)) {
            try {
                for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
                    // Uses the same matching rule as guessCommand, so true here means guessCommand
                    // can read a command from a script, except when every matching line has
                    // nothing after java but "pause", or the script is the agent's own generated one.
                    if (JAVA_LINE.matcher(line.trim()).matches()) {
                        return true;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // unreadable scripts are simply not evidence
            }
        }
        return false;
    }

    private static String quote(String value) {
        // A null value becomes JSON null rather than the string "null".
        return value == null ? "null" : "\"" + MiniJson.escape(value) + "\"";
    }

    /** Top-level .bat and .sh files, .bat first, each alphabetically. */
    private static List<Path> scripts(Path serverDir) {
        List<Path> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(serverDir)) {
            files.filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.endsWith(".bat") || name.endsWith(".sh");
                    })
                    .sorted((a, b) -> {
                        String na = a.getFileName().toString().toLowerCase(Locale.ROOT);
                        String nb = b.getFileName().toString().toLowerCase(Locale.ROOT);
                        boolean ba = na.endsWith(".bat");
                        boolean bb = nb.endsWith(".bat");
                        // .bat sorts before .sh, then names compare case-insensitively.
                        if (ba != bb) {
                            return ba ? -1 : 1;
                        }
                        return na.compareTo(nb);
                    })
                    .forEach(found::add);
        } catch (IOException ignored) {
            // an unreadable folder has no scripts
        }
        return found;
    }
}
