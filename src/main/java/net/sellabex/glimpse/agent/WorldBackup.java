package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the world into one zip file — and restores a zip over the live
 * world.
 *
 * <p>The world folders and {@code server.properties} are copied. Before
 * copying, a running server is told to stop saving and to flush everything,
 * and is told to save again once the copy is finished.
 *
 * <p>A backup is written to a {@code .part} file and renamed into place, so a
 * finished {@code .zip} is always complete.
 */
public final class WorldBackup {

    /**
     * Written into every backup, and the only thing that will be restored:
     * there is no telling what another zip might put over the world.
     */
    static final String MARKER_ENTRY = "corvus-backup.json";

    /** The shape of a backup name: a timestamp, optionally a counter for the rare second twice. */
    static final Pattern ID_PATTERN = Pattern.compile("\\d{8}-\\d{6}(-\\d+)?");

    /** A level-name is a folder name, so anything that is not one is rejected. */
    private static final Pattern LEVEL_NAME = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");

    /** The lock Minecraft writes into a world it is using. */
    private static final String SESSION_LOCK = "session.lock";

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final Path serverDir;
    private final Path backupsDir;
    private final Clock clock;
    private final Duration saveTimeout;
    private final FreeSpace freeSpace;

    /** A backup zip on disk. {@code bytes} is the size of the archive, not of the world. */
    public record Entry(String id, Path file, long bytes, Instant madeAt) {}

    /**
     * What the backup needs the server to do, kept behind an interface so the
     * copying can be tested without a server.
     */
    public interface SaveControl {
        /** Whether a server is currently running. */
        boolean serverRunning();

        /**
         * Writes one command line to the server console.
         *
         * @throws IOException if the server cannot be reached
         */
        void send(String commandLine) throws IOException;

        /** A count of save confirmations so far, taken before sending {@code save-all}. */
        int savedMarks();

        /**
         * Waits for a save confirmation after {@code afterMarks}.
         *
         * @return {@code true} if it came within the given time
         */
        boolean awaitSave(int afterMarks, Duration timeout) throws InterruptedException;
    }

    /** How much room is left on the drive the backups go to. */
    @FunctionalInterface
    public interface FreeSpace {
        long usableBytes(Path dir) throws IOException;
    }

    /**
     * Why a backup was refused — which is not the same as one that failed.
     *
     * <p>A refused backup did not touch the server or write a backup file.
     * It is a question of room, and the answer is more disk, not a retry.
     */
    public static final class BackupRefused extends IOException {
        private static final long serialVersionUID = 1L;

        public BackupRefused(String message) {
            super(message);
        }
    }

    public WorldBackup(Path serverDir, Clock clock) {
        // Defaults to a 60-second save wait and the usable space of the backups folder's file
        // store.
        this(serverDir, clock, Duration.ofSeconds(60),
                dir -> java.nio.file.Files.getFileStore(dir).getUsableSpace());
    }

    WorldBackup(Path serverDir, Clock clock, Duration saveTimeout, FreeSpace freeSpace) {
        this.serverDir = serverDir;
        // Backups live inside serverDir.
        this.backupsDir = serverDir.resolve(".corvus").resolve("backups");
        this.clock = clock;
        this.saveTimeout = saveTimeout;
        this.freeSpace = freeSpace;
    }

    public Path backupsDir() {
        return backupsDir;
    }

    /**
     * Backs up the world from {@code serverDir}.
     *
     * <p>Before anything is asked of the server, the world is measured — and
     * if the backups' drive has less than two worlds free, the backup is
     * refused.
     *
     * <p>When a server is running, the world is saved and held still for the
     * copying, then saving is turned on again — whatever happened in between.
     *
     * @param log receives a line to tell the player when the server did not
     *            confirm its save in time, or could not be told to save again
     * @throws IOException if the world cannot be read
     */
    public Entry create(SaveControl saver, Consumer<String> log) throws IOException {
        List<Path> worldFolders = worldFolders();
        long worldBytes = sizeOf(worldFolders) + sizeOfFile(serverDir.resolve("server.properties"));

        java.nio.file.Files.createDirectories(backupsDir);
        long free = freeSpace.usableBytes(backupsDir);
        // The check runs before the server is asked anything, so a refusal leaves saving as it was
        // and writes no file. For example, a 3,000 MB world needs 6,000 MB free, and 5,999 MB is
        // refused.
        if (free < worldBytes * 2) {
            throw new BackupRefused("not enough free disk space for a world backup: the world is "
                    + megabytes(worldBytes) + " MB and " + megabytes(free) + " MB are free; at least "
                    + megabytes(worldBytes * 2) + " MB are needed");
        }

        Path target = freshName();
        // The .part sits in the same folder as the target, so the rename stays on one drive, which
        // ATOMIC_MOVE needs.
        Path part = target.resolveSibling(target.getFileName() + ".part");

        boolean saveOff = false;
        try {
            if (saver.serverRunning()) {
                saver.send("save-off");
                // This is set only after save-off was sent without error. If that send throws, the
                // finally block sends no save-on.
                saveOff = true;
                // The count is taken before save-all is sent, so a confirmation that arrives at
                // once still counts as after it.
                int marks = saver.savedMarks();
                saver.send("save-all flush");
                // A missed confirmation is only logged. The zip is still written from whatever is
                // on disk.
                if (!saver.awaitSave(marks, saveTimeout)) {
                    log.accept("The server did not confirm its save within "
                            + saveTimeout.toSeconds()
                            + " seconds; the backup goes on from what is on disk.");
                }
            }
            writeZip(part, worldFolders);
            // The rename turns the .part into a .zip in one step. list() only looks at .zip names,
            // so a half-written archive is never listed.
            java.nio.file.Files.move(part, target,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (InterruptedException e) {
            // Say so instead of swallowing the interrupt and writing the
            // backup anyway.
            Thread.currentThread().interrupt();
            java.nio.file.Files.deleteIfExists(part);
            throw new IOException("interrupted while the server saved", e);
        } catch (IOException | RuntimeException e) {
            // Clean up and let the failure be seen. A build-up of broken
            // .part files would fill the disk.
            java.nio.file.Files.deleteIfExists(part);
            // BackupRefused is thrown before this try, so a refusal needs no cleanup and no
            // save-on.
            throw e;
        } finally {
            if (saveOff) {
                // Running in finally means saving is turned back on after a failure or an
                // interrupt too.
                sendSaveOn(saver, log);
            }
        }
        // madeAt is the clock at the end of the backup, while list() reads the file's
        // last-modified time.
        return new Entry(idOf(target), target, java.nio.file.Files.size(target), clock.instant());
    }

    /**
     * Restores a backup over the live world.
     *
     * <p>The previous files are set aside while the backup is moved in, and
     * are deleted the moment they are not held for a rollback.
     *
     * <p>If the restore fails part way, the files already moved in are taken
     * out again and the previous world is put back.
     *
     * @throws IOException if the restore failed, or a rollback could not
     *                     finish either — in which case the previous files are
     *                     where the message says
     */
    public void restore(String id) throws IOException {
        restore(id, step -> {});
    }

    /**
     * The seam a test needs: it has to stop a restore in the middle of
     * putting files back, to see that it puts the rest back.
     */
    @FunctionalInterface
    interface RestoreStep {
        void before(String name) throws IOException;
    }

    void restore(String id, RestoreStep beforeMovingIn) throws IOException {
        // fileOf checks the id against ID_PATTERN first, so an id such as "../x" cannot reach a
        // file outside backupsDir.
        Path zip = fileOf(id);
        // A zip is restored only if it is known to be a backup, so a file
        // dropped into the folder cannot put something over the world.
        if (!hasMarker(zip)) {
            throw new IOException("backup " + id + " was not made by the agent and is not restored");
        }

        Path temp = backupsDir.resolve(".restore-" + UUID.randomUUID().toString().substring(0, 8));
        // The aside folder is inside serverDir, on the world's own drive, so setting old files
        // aside is a move rather than a copy.
        Path aside = serverDir.resolve(".corvus").resolve("restore-previous")
                .resolve(STAMP.format(clock.instant()) + "-" + UUID.randomUUID().toString().substring(0, 4));
        try {
            // Everything is unpacked into a temp folder first, so a failure here leaves the world
            // untouched.
            net.sellabex.glimpse.core.zip.SafeZipExtractor.extract(zip, temp);
            List<Path> items;
            try (Stream<Path> top = java.nio.file.Files.list(temp)) {
                // the top-level items except the marker, in reverse name order
                items = top.filter(p -> !p.getFileName().toString().equals(MARKER_ENTRY))
                        .sorted(Comparator.reverseOrder())
                        .toList();
            }

            java.nio.file.Files.createDirectories(aside);
            List<Path> placed = new ArrayList<>();
            // Entries are kept in the order they were moved, and the rollback walks them
            // backwards.
            List<Path[]> setAside = new ArrayList<>(); // {destination, asSetAside} of the old files
            try {
                for (Path item : items) {
                    String name = item.getFileName().toString();
                    Path dest = serverDir.resolve(name);
                    // Set the old files aside first and move the backup in its
                    // place — a move needs no extra room. NOFOLLOW, not
                    // exists(): a dangling symlink in the world's place must
                    // still be set aside, or the new move collides with it.
                    if (java.nio.file.Files.exists(dest, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        Path side = aside.resolve(name);
                        // The aside folder is new, so a top-level name can never collide with one
                        // already there.
                        java.nio.file.Files.move(dest, side);
                        setAside.add(new Path[] {dest, side});
                    }
                    beforeMovingIn.before(name);
                    // Nothing replaces here: dest was just moved away, so anything that appeared
                    // there since makes the move fail and starts the rollback.
                    java.nio.file.Files.move(item, dest);
                    // A path is recorded only after its move succeeded, so the rollback deletes
                    // nothing that was not put in by the backup.
                    placed.add(dest);
                }
            } catch (IOException | RuntimeException e) {
                // Undo what was done, in reverse, before the failure is
                // reported.
                try {
                    // The restored items are removed first, so the old files have a free path to
                    // go back to.
                    for (Path dest : placed) deleteTree(dest);
                    for (int i = setAside.size() - 1; i >= 0; i--) {
                        java.nio.file.Files.move(setAside.get(i)[1], setAside.get(i)[0]);
                    }
                    // Only a complete rollback is allowed to delete it.
                    deleteTree(aside);
                } catch (IOException rollback) {
                    // The aside folder is kept, and the message names it, so the old files can be
                    // found by hand.
                    throw new IOException("the restore failed and the previous files could not all be put back"
                            + "; they are in " + aside + " (" + rollback.getMessage() + ")", e);
                }
                throw new IOException("the restore failed, and the previous world is back in place"
                        + " (" + e.getMessage() + ")", e);
            }
            // The restore is complete, so the previous files are needed no more.
            deleteTree(aside);
        } finally {
            // Runs on every path. Items already moved into the world are no longer in temp, so
            // only leftovers are deleted.
            deleteTree(temp);
        }
    }

    /** The backups on disk, newest first. */
    public List<Entry> list() throws IOException {
        List<Entry> out = new ArrayList<>();
        if (!java.nio.file.Files.isDirectory(backupsDir)) {
            return out;
        }
        try (Stream<Path> files = java.nio.file.Files.list(backupsDir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".zip")) continue;
                // The name without ".zip" must be a timestamp id, optionally with a counter
                // suffix. Other zips in the folder are ignored.
                if (!ID_PATTERN.matcher(name.substring(0, name.length() - 4)).matches()) continue;
                // A zip with no marker was not made by the agent: it would
                // only invite a restore that is refused, and prune() must not
                // count or delete it.
                if (!hasMarker(file)) continue;
                String id = idOf(file);
                out.add(new Entry(id, file, java.nio.file.Files.size(file),
                        java.nio.file.Files.getLastModifiedTime(file).toInstant()));
            }
        }
        // The timestamp is fixed-width digits, so string order is time order. A name with a
        // counter sorts after the bare name, so after reversing it comes first, as the newer one.
        out.sort(Comparator.comparing(Entry::id).reversed());
        return out;
    }

    /**
     * Deletes the oldest backups, keeping the newest {@code keep}.
     *
     * @return the ids that were deleted, for the record of what was done
     */
    public List<String> prune(int keep) throws IOException {
        List<String> deleted = new ArrayList<>();
        List<Entry> entries = list();
        // keep 0 deletes every listed backup, and a keep at or above the count deletes none. Only
        // marker-bearing backups are ever counted.
        for (int i = keep; i < entries.size(); i++) {
            // A file that is gone since list() ran is not an error.
            java.nio.file.Files.deleteIfExists(entries.get(i).file());
            deleted.add(entries.get(i).id());
        }
        return deleted;
    }

    /** The newest backup, if there is one. */
    public Optional<Entry> newest() throws IOException {
        List<Entry> entries = list();
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(0));
    }

    /** The world folders that exist, in the server's reckoning. */
    List<Path> worldFolders() throws IOException {
        String level = levelName();
        List<Path> out = new ArrayList<>();
        // Missing folders are skipped. With none at all, the zip still holds the marker and
        // server.properties.
        for (String name : List.of(level, level + "_nether", level + "_the_end")) {
            Path folder = serverDir.resolve(name);
            if (java.nio.file.Files.isDirectory(folder)) {
                out.add(folder);
            }
        }
        return out;
    }

    private String levelName() throws IOException {
        Properties props = new Properties();
        Path file = serverDir.resolve("server.properties");
        if (java.nio.file.Files.isRegularFile(file)) {
            try (InputStream in = java.nio.file.Files.newInputStream(file)) {
                props.load(in);
            }
        }
        // With no file or no key, the name is "world". Surrounding spaces are trimmed before the
        // check.
        String level = props.getProperty("level-name", "world").trim();
        // The pattern allows no "/", "\" or ".", so the name cannot resolve outside serverDir.
        if (!LEVEL_NAME.matcher(level).matches()) {
            throw new IOException("level-name in server.properties must be a plain folder name"
                    + " (letters, digits, - and _)");
        }
        return level;
    }

    private void writeZip(Path part, List<Path> worldFolders) throws IOException {
        // A leftover .part of the same name is truncated and overwritten.
        try (OutputStream file = java.nio.file.Files.newOutputStream(part,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                ZipOutputStream zip = new ZipOutputStream(file)) {
            // The marker is always the first entry, so every archive this writes passes
            // hasMarker().
            putBytes(zip, MARKER_ENTRY,
                    ("{\"createdBy\":\"corvus-agent\",\"madeAt\":\"" + clock.instant() + "\"}")
                            .getBytes(StandardCharsets.UTF_8));
            Path props = serverDir.resolve("server.properties");
            if (java.nio.file.Files.isRegularFile(props)) {
                putFile(zip, "server.properties", props);
            }
            for (Path folder : worldFolders) {
                addFolder(zip, folder);
            }
        }
    }

    private void addFolder(ZipOutputStream zip, Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = java.nio.file.Files.walk(folder)) {
            files = walk.filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().equals(SESSION_LOCK))
                    .sorted()
                    .toList();
        }
        for (Path file : files) {
            // always '/', whatever the OS puts between folders — the archive
            // is the same from Linux, macOS, Windows.
            String entry = serverDir.relativize(file).toString().replace('\\', '/');
            putFile(zip, entry, file);
        }
    }

    private static void putFile(ZipOutputStream zip, String entry, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = java.nio.file.Files.newInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    private static void putBytes(ZipOutputStream zip, String entry, byte[] bytes)
            throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** Tells the server to save again — and says so when it cannot, so the player can check the server. */
    private void sendSaveOn(SaveControl saver, Consumer<String> log) {
        try {
            // A failure is logged, not thrown, so it cannot replace the backup's own result or
            // exception from inside finally.
            saver.send("save-on");
        } catch (IOException e) {
            log.accept("The server could not be told to save again (save-on failed); check the server.");
        }
    }

    private Path freshName() {
        String base = STAMP.format(clock.instant());
        Path candidate = backupsDir.resolve(base + ".zip");
        // The counter starts at 2, so the second backup in one second gets a "-2" suffix.
        int n = 2;
        // Only the .zip name is checked. A .part of the same name is overwritten by writeZip.
        while (java.nio.file.Files.exists(candidate)) {
            candidate = backupsDir.resolve(base + "-" + (n++) + ".zip");
        }
        return candidate;
    }

    private Path fileOf(String id) throws IOException {
        if (!ID_PATTERN.matcher(id).matches()) {
            throw new IOException("\"" + id + "\" is not a backup id");
        }
        Path zip = backupsDir.resolve(id + ".zip");
        if (!java.nio.file.Files.isRegularFile(zip)) {
            throw new IOException("there is no backup " + id);
        }
        return zip;
    }

    private static boolean hasMarker(Path zip) {
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip.toFile())) {
            return file.getEntry(MARKER_ENTRY) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String idOf(Path zip) {
        String name = zip.getFileName().toString();
        // Every caller passes a path whose name ends in ".zip".
        return name.substring(0, name.length() - ".zip".length());
    }

    private static long sizeOf(List<Path> folders) throws IOException {
        long total = 0;
        for (Path folder : folders) {
            total += sizeOfTree(folder);
        }
        return total;
    }

    private static long sizeOfTree(Path folder) throws IOException {
        try (Stream<Path> walk = java.nio.file.Files.walk(folder)) {
            return walk.filter(java.nio.file.Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return java.nio.file.Files.size(p);
                        } catch (IOException e) {
                            // a file gone mid-scan is not worth failing the
                            // disk check
                            return 0;
                        }
                    })
                    .sum();
        }
    }

    private static long sizeOfFile(Path file) throws IOException {
        return java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.size(file) : 0;
    }

    private static void deleteTree(Path root) throws IOException {
        // NOFOLLOW_LINKS means a dangling link is still deleted.
        if (!java.nio.file.Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = java.nio.file.Files.walk(root)) {
            // Reverse path order puts children before their parents, so each folder is empty when
            // it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                java.nio.file.Files.deleteIfExists(p);
            }
        }
    }

    private static long megabytes(long bytes) {
        // Integer division rounds down: 1,572,864 bytes shows as 1 MB.
        return bytes / (1024 * 1024);
    }
}
