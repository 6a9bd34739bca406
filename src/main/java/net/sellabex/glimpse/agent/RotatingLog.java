package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A small on-disk log that rotates by size.
 *
 * <ul>
 *   <li>one line per {@link #append(String)}, ended with {@link System#lineSeparator()};</li>
 *   <li>when the active file would grow past the size limit it is rotated, and only a fixed number of
 *       files is kept;</li>
 *   <li>{@link #tail(int)} reads the most recent lines back across the rotated files;</li>
 *   <li>{@link #sanitise(String)} strips credential-shaped substrings from a line.</li>
 * </ul>
 */
public final class RotatingLog {

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes per file.
     */
    static final long DEFAULT_MAX_BYTES = 5 * 1024 * 1024;
    static final int DEFAULT_KEEP_FILES = 5;

    // a long unbroken token in the shape of a key or Base64-encoded secret
    private static final Pattern SECRET_LIKE = Pattern.compile("[A-Za-z0-9+/_\\-=]{32,}");

    private final Path dir;
    private final String name;
    private final long maxBytes;
    private final int keepFiles;
    private final Object lock = new Object();

    public RotatingLog(Path dir, String name) {
        this(dir, name, DEFAULT_MAX_BYTES, DEFAULT_KEEP_FILES);
    }

    RotatingLog(Path dir, String name, long maxBytes, int keepFiles) {
        this.dir = dir;
        this.name = name;
        this.maxBytes = maxBytes;
        this.keepFiles = keepFiles;
    }

    /** Appends one line. Never throws: a failed log write must not take the agent down with it. */
    public void append(String line) {
        byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            try {
                Files.createDirectories(dir);
                // Size is checked before writing, so a line longer than maxBytes is still written
                // whole into a fresh file, and a missing file never rotates.
                if (Files.exists(current()) && Files.size(current()) + bytes.length > maxBytes) {
                    rotate();
                }
                Files.write(current(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // dropping a log line beats crashing the agent
            }
        }
    }

    /** Up to {@code lines} of the most recent lines, oldest first, read across rotated files as needed. */
    public List<String> tail(int lines) throws IOException {
        Deque<String> out = new ArrayDeque<>();
        // keepFiles counts the active file, so files .1 to .keepFiles-1 are read, newest first.
        // addFirst keeps the result oldest first, and lines of 0 or less gives an empty list.
        // append's lock is held, so no rotation moves a file while the parts are read.
        synchronized (lock) {
            for (int n = 0; n < keepFiles && out.size() < lines; n++) {
                Path part = n == 0 ? current() : numbered(n);
                if (!Files.exists(part)) {
                    continue;
                }
                List<String> here = Files.readAllLines(part, StandardCharsets.UTF_8);
                for (int i = here.size() - 1; i >= 0 && out.size() < lines; i--) {
                    out.addFirst(here.get(i));
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** The line with secret-shaped tokens removed. */
    public static String sanitise(String line) {
        return SECRET_LIKE.matcher(line).replaceAll("[removed]");
    }

    /**
     * The oldest file is deleted first, and files move from the highest number down, so no move
     * overwrites a file that has not yet moved.
     */
    private void rotate() throws IOException {
        Files.deleteIfExists(numbered(keepFiles - 1));
        for (int n = keepFiles - 2; n >= 1; n--) {
            if (Files.exists(numbered(n))) {
                Files.move(numbered(n), numbered(n + 1), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(current(), numbered(1), StandardCopyOption.REPLACE_EXISTING);
    }

    private Path current() {
        return dir.resolve(name + ".log");
    }

    private Path numbered(int n) {
        return dir.resolve(name + "." + n + ".log");
    }
}
