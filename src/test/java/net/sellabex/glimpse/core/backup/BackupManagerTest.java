/*
 * Tests BackupManager with a limit of two: three backups are made with timestamps out of order,
 * then one is restored over a changed mods folder.
 */
package net.sellabex.glimpse.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backup rotation by timestamp and restore of a backup into the pack. */
class BackupManagerTest {
    @TempDir Path root;

    @Test
    void keepsNewestByTimestampAndRestoresWithoutDeleting() throws Exception {
        Files.createDirectories(root.resolve("mods"));
        BackupManager backups = new BackupManager(2);
        // Created out of order, so keeping by creation order would keep the wrong two; the
        // earliest timestamp is dropped and folders are named version-timestamp.
        for (String ts : List.of("20240103", "20240101", "20240102")) {
            Files.writeString(root.resolve("mods/a.jar"), ts);
            backups.createBackup(root, "1.0", ts, List.of());
        }
        try (var left = Files.list(root.resolve(BackupManager.BACKUPS_DIR_NAME))) {
            assertEquals(List.of("1.0-20240102", "1.0-20240103"),
                    left.map(p -> p.getFileName().toString()).sorted().toList());
        }

        Files.writeString(root.resolve("mods/a.jar"), "changed");
        Files.writeString(root.resolve("mods/b.jar"), "added later");
        backups.restore(root.resolve("glimpse-backups/1.0-20240103"), root);
        assertEquals("20240103", Files.readString(root.resolve("mods/a.jar")));
        // Restore overwrites files held in the backup but leaves files added afterwards.
        assertTrue(Files.exists(root.resolve("mods/b.jar")));
    }
}
