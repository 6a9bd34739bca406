package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapts the command lines the agent launches (the server, a tunnel, playit) to the platform and to
 * the Java that is really there.
 */
final class ServerCommands {
    /** The oldest Java the server is started with; an older one on the PATH is replaced. */
    static final int MIN_SERVER_JAVA = 25;

    /** What {@link #probeMajor} gives for a java that cannot be run. */
    static final int NO_JAVA = -1;

    // "java -version" prints e.g. openjdk version "21.0.2" or, for old releases, "1.8.0_392".
    private static final Pattern VERSION = Pattern.compile("version \"(?:1\\.)?(\\d+)");

    private ServerCommands() {
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * The command as the platform launches it: Windows cannot start a .bat or .cmd file directly,
     * so those run through {@code cmd.exe /c}; everything else is returned as it is.
     */
    static List<String> forProcess(List<String> command, boolean windows) {
        if (!windows || command.isEmpty()) {
            return command;
        }
        String first = command.get(0).toLowerCase(Locale.ROOT);
        if (!first.endsWith(".bat") && !first.endsWith(".cmd")) {
            return command;
        }
        List<String> adapted = new ArrayList<>(List.of("cmd.exe", "/c"));
        adapted.addAll(command);
        return adapted;
    }

    /**
     * The command with the agent's own java in place of a bare {@code java} from the PATH that is
     * missing or older than {@link #MIN_SERVER_JAVA}. When nothing changes the same list instance
     * comes back, which callers test by reference.
     */
    static List<String> withWorkingJava(List<String> command, ToIntFunction<String> probe, String ownJava) {
        if (command.isEmpty()) {
            return command;
        }
        String first = command.get(0);
        // Only the java found on the PATH is second-guessed; an explicit path is the owner's choice.
        if (!first.equalsIgnoreCase("java") && !first.equalsIgnoreCase("java.exe")) {
            return command;
        }
        if (probe.applyAsInt(first) >= MIN_SERVER_JAVA) {
            return command;
        }
        List<String> replaced = new ArrayList<>(command);
        replaced.set(0, ownJava);
        return replaced;
    }

    /** The major version of the given java command, or {@link #NO_JAVA} when it cannot run. */
    static int probeMajor(String java) {
        try {
            Process process = new ProcessBuilder(forProcess(List.of(java, "-version"), isWindows()))
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return NO_JAVA;
            }
            Matcher m = VERSION.matcher(output);
            return m.find() ? Integer.parseInt(m.group(1)) : NO_JAVA;
        } catch (IOException | RuntimeException e) {
            return NO_JAVA;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return NO_JAVA;
        }
    }

    /** The java executable of the running JVM. */
    static String ownJava() {
        return Path.of(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java").toString();
    }
}
