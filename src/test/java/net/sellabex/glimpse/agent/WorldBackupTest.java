/*
 * Drives WorldBackup against a temporary server folder holding an overworld and a nether folder,
 * with a fake server that records every console line in sent and a log list that collects what
 * create reports. Each WorldBackup is built through at, which pins the clock to one instant, so
 * backup ids follow from that instant. Tests create a backup, then change, add or delete world
 * files, then restore or prune, and check the files on disk, the console lines sent and the ids
 * listed.
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.TestJars;

/** World backups: what a zip holds and what the server is told, refusals, restore with rollback, and pruning. */
class WorldBackupTest {
    @TempDir
    Path dir;
    /**
     * Every line any fake Server is sent during a test; the first test clears it between its two
     * create calls so the second run's last line can be checked on its own.
     */
    final List<String> sent = new ArrayList<>();
    /**
     * Messages create passes to its reporting callback; the first test reads the first entry to
     * find the unconfirmed-save warning.
     */
    final List<String> log = new ArrayList<>();

    /** A running server that confirms each save-all, unless told not to. */
    final class Server implements WorldBackup.SaveControl {
        /**
         * When true, each line starting with save-all bumps marks, which awaitSave compares
         * against; when false, marks stays at zero, so awaitSave returns false for any previous
         * count of zero or more.
         */
        final boolean confirms;
        int marks;

        Server(boolean confirms) {
            this.confirms = confirms;
        }

        @Override public boolean serverRunning() { return true; }
        @Override public void send(String line) { sent.add(line); if (confirms && line.startsWith("save-all")) marks++; }
        @Override public int savedMarks() { return marks; }
        /**
         * Answers at once instead of waiting out the timeout: true only if a save-all was counted
         * after previous was read.
         */
        @Override public boolean awaitSave(int previous, Duration timeout) { return marks > previous; }
    }

    @BeforeEach
    void world() throws IOException {
        // level-name is set to world; the zip the first test expects holds files from world and
        // world_nether and this properties file as well.
        Files.writeString(dir.resolve("server.properties"), "level-name=world\n");
        Files.createDirectories(dir.resolve("world/region"));
        Files.writeString(dir.resolve("world/level.dat"), "saved");
        Files.writeString(dir.resolve("world/region/r.0.0.mca"), "chunks");
        // Written so the first test can see it is left out: the expected entry list has no
        // world/session.lock.
        Files.writeString(dir.resolve("world/session.lock"), "held");
        Files.createDirectories(dir.resolve("world_nether"));
        Files.writeString(dir.resolve("world_nether/level.dat"), "nether");
    }

    WorldBackup at(String instant) {
        // Fixes the clock at the given instant in UTC so ids are predictable, gives a 10 ms save
        // timeout so an unconfirmed save fails fast, and passes a function returning
        // Long.MAX_VALUE, which the second test lowers to 10 to make create refuse.
        return new WorldBackup(dir, Clock.fixed(Instant.parse(instant), ZoneOffset.UTC), Duration.ofMillis(10), d -> Long.MAX_VALUE);
    }

    @Test
    void aBackupHoldsSavingAndARestorePutsTheWorldBack() throws Exception {
        WorldBackup.Entry entry = at("2026-10-14T10:00:00Z").create(new Server(true), log::add);
        // The id is the fixed instant written as year, month and day, a dash, then hour, minute
        // and second, with no other separators.
        assertEquals("20261014-100000", entry.id());
        // The flushed save is bracketed between save-off and save-on, in that order.
        assertEquals(List.of("save-off", "save-all flush", "save-on"), sent);
        try (ZipFile zip = new ZipFile(entry.file().toFile())) {
            List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().toList();
            // Sorted entry names: a corvus-backup.json entry beside the properties file and the
            // world files. The second test shows a zip lacking that json entry is neither listed
            // nor restored.
            assertEquals(List.of("corvus-backup.json", "server.properties", "world/level.dat", "world/region/r.0.0.mca",
                    "world_nether/level.dat"), names);
        }

        // Change a file, add one and delete the nether folder after the backup, so the restore
        // must overwrite level.dat, drop later.txt and recreate world_nether.
        Files.writeString(dir.resolve("world/level.dat"), "changed");
        Files.writeString(dir.resolve("world/later.txt"), "after the backup");
        net.sellabex.glimpse.core.util.FileTrees.deleteTree(dir.resolve("world_nether"));
        // A later clock is used for the restore; only the id ties it to the backup.
        at("2026-10-14T11:00:00Z").restore(entry.id());
        assertEquals("saved", Files.readString(dir.resolve("world/level.dat")));
        assertFalse(Files.exists(dir.resolve("world/later.txt")));
        assertEquals("nether", Files.readString(dir.resolve("world_nether/level.dat")));

        // A save that is never confirmed is said, and saving is still turned back on.
        sent.clear();
        // A server that never confirms: awaitSave returns false within the 10 ms timeout, create
        // logs a warning, and the last line sent is still save-on.
        at("2026-10-14T10:00:00Z").create(new Server(false), log::add);
        assertEquals("save-on", sent.get(sent.size() - 1));
        assertTrue(log.get(0).contains("did not confirm its save"), log.toString());
    }

    @Test
    void refusalsAndAFailedRestoreLeaveTheWorldAlone() throws Exception {
        WorldBackup tight = new WorldBackup(dir, Clock.systemUTC(), Duration.ofMillis(10), d -> 10);
        assertThrows(WorldBackup.BackupRefused.class, () -> tight.create(new Server(true), log::add));
        assertEquals(List.of(), sent);
        assertEquals(List.of(), tight.list());

        // A zip the agent did not make is neither listed nor restored.
        Files.createDirectories(tight.backupsDir());
        Files.write(tight.backupsDir().resolve("20990101-000000.zip"), TestJars.zip("world/level.dat", new byte[] {1}));
        assertEquals(List.of(), tight.list());
        assertThrows(IOException.class, () -> tight.restore("20990101-000000"));
        assertThrows(IOException.class, () -> tight.restore("../../etc"));

        WorldBackup.Entry entry = at("2026-10-14T10:00:00Z").create(new Server(true), log::add);
        Files.writeString(dir.resolve("world/level.dat"), "current");
        // world_nether is moved in first; failing on world must take it out again.
        IOException failed = assertThrows(IOException.class, () -> at("2026-10-14T11:00:00Z").restore(entry.id(), name -> {
            if (name.equals("world")) throw new IOException("disk gone");
        }));
        assertTrue(failed.getMessage().contains("previous world is back"), failed.getMessage());
        assertEquals("current", Files.readString(dir.resolve("world/level.dat")));
        assertEquals("nether", Files.readString(dir.resolve("world_nether/level.dat")));
    }

    @Test
    void pruneKeepsTheNewestAndTwoInOneSecondGetACounter() throws Exception {
        Server server = new Server(true);
        at("2026-10-14T10:00:00Z").create(server, log::add);
        at("2026-10-14T10:00:00Z").create(server, log::add);
        at("2026-10-14T12:00:00Z").create(server, log::add);
        assertEquals(List.of("20261014-120000", "20261014-100000-2", "20261014-100000"),
                at("2026-10-14T12:00:00Z").list().stream().map(WorldBackup.Entry::id).toList());
        assertEquals(List.of("20261014-100000"), at("2026-10-14T12:00:00Z").prune(2));
        assertEquals(2, at("2026-10-14T12:00:00Z").list().size());
    }
}
