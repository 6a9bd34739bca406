/*
 * Tests UpdateApplier.apply on an instance folder built by pack: two mod jars listed in
 * glimpse-owned.txt, one unlisted player jar, and a glimpse.json state. zip writes a pack with the
 * given entries to a temp file and sha hashes it, giving the value apply checks the download
 * against. The tests check which files are placed, removed or backed up, how the owned list and
 * the state are rewritten, and that a failure leaves the recorded version unchanged.
 */
package net.sellabex.glimpse.core.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.state.GlimpseState;

/** Applying a pack zip to an instance folder: placement, ownership, backup, supersede, state. */
class UpdateApplierTest {
    @TempDir Path tmp;

    private Path pack() throws IOException {
        Path root = tmp.resolve("inst");
        Files.writeString(Files.createDirectories(root.resolve("mods")).resolve("alpha-foo-1.0+mc1.jar"), "old foo");
        Files.writeString(root.resolve("mods/alpha-gone-1.0+mc1.jar"), "old gone");
        Files.writeString(root.resolve("mods/player.jar"), "player");
        // The ownership list: only these two jars are listed, so player.jar must survive every
        // apply.
        Files.writeString(root.resolve("glimpse-owned.txt"),
                "mods/alpha-foo-1.0+mc1.jar\nmods/alpha-gone-1.0+mc1.jar\n");
        GlimpseState.write(root.resolve("glimpse.json"),
                new GlimpseState.Data(root.toString(), "1.0", "9.9", true, "then", null));
        return root;
    }

    private Path zip(Map<String, String> entries) throws IOException {
        Path z = Files.createTempFile(tmp, "pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(z))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                // Entries are not closed here; putNextEntry closes the previous one and closing
                // the stream finishes the last.
                out.write(e.getValue().getBytes());
            }
        }
        return z;
    }

    private static String sha(Path p) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p)));
    }

    @Test
    void appliesDeclaredPackWithBackupAndState() throws Exception {
        Path root = pack();
        // A player's file at a path the pack will own, to check it is kept as a .player-backup
        // copy.
        Files.writeString(Files.createDirectories(root.resolve("config")).resolve("pack.txt"), "player's own");
        // A declared pack: its own glimpse-owned.txt, with CRLF endings and a comment line, names
        // the new jar and the whole config folder; stray.txt is not declared and must not be
        // placed.
        Path z = zip(Map.of("glimpse-owned.txt", "# owned\r\nmods/alpha-foo-1.1+mc1.jar\r\nconfig/\r\n",
                "mods/alpha-foo-1.1+mc1.jar", "new foo", "config/pack.txt", "pack's", "stray.txt", "x"));

        // The hash is passed in upper case, so the comparison is expected to ignore case.
        UpdateApplier.ApplyResult r = new UpdateApplier().apply(root, z, sha(z).toUpperCase(), "1.1", "1.0", "20240101");

        assertEquals("new foo", Files.readString(root.resolve("mods/alpha-foo-1.1+mc1.jar")));
        assertFalse(Files.exists(root.resolve("mods/alpha-foo-1.0+mc1.jar")));
        assertFalse(Files.exists(root.resolve("mods/alpha-gone-1.0+mc1.jar")));
        assertFalse(Files.exists(root.resolve("stray.txt")));
        assertEquals("player", Files.readString(root.resolve("mods/player.jar")));
        assertEquals("player's own", Files.readString(root.resolve("config/pack.txt.player-backup")));
        assertEquals(List.of("config/pack.txt"), r.playerBackedUpFiles());
        // The jar dropped from the owned list is deleted from mods and can only be recovered from
        // this backup.
        assertEquals("old gone", Files.readString(r.backupPath().resolve("mods/alpha-gone-1.0+mc1.jar")));
        // The owned list is written back normalised: comment dropped and LF endings.
        assertEquals("mods/alpha-foo-1.1+mc1.jar\nconfig/\n", Files.readString(root.resolve("glimpse-owned.txt")));
        assertEquals(new GlimpseState.Data(root.toString(), "1.1", "9.9", true, "then", r.backupPath().toString()),
                GlimpseState.read(root.resolve("glimpse.json")));
        // Staging folders created in tmp are expected to be gone after apply.
        try (var left = Files.list(tmp)) {
            assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith("glimpse-staging-")));
        }
    }

    @Test
    void undeclaredZipPutsRootJarsInModsAndSupersedesStaleVersions() throws Exception {
        Path root = pack();
        // A glimpse-prefixed jar with the same base name as the incoming one but an older version,
        // and not in the owned list; it is expected to be removed as superseded.
        Files.writeString(root.resolve("mods/glimpse-alpha-bar-1.0+mc1.jar"), "stale, not owned");
        // No glimpse-owned.txt in the zip: the root jar goes to mods and the nested one is not
        // placed.
        Path z = zip(Map.of("alpha-bar-2.0+mc1.jar", "bar", "sub/alpha-baz-1+mc1.jar", "ignored"));

        UpdateApplier.ApplyResult r = new UpdateApplier().apply(root, z, sha(z), "2.0", "1.0", "20240102");

        assertEquals("bar", Files.readString(root.resolve("mods/alpha-bar-2.0+mc1.jar")));
        assertEquals(List.of("mods/glimpse-alpha-bar-1.0+mc1.jar"), r.removedSupersededFiles());
    }

    @Test
    void failuresLeaveRecordedVersionAlone() throws Exception {
        Path root = pack();
        String before = Files.readString(root.resolve("glimpse.json"));
        // Two versions of foo in one pack, which apply must reject by naming the mod.
        Path z = zip(Map.of("glimpse-owned.txt", "mods/alpha-foo-1.1+mc1.jar\nmods/alpha-foo-1.2+mc1.jar\n",
                "mods/alpha-foo-1.1+mc1.jar", "a", "mods/alpha-foo-1.2+mc1.jar", "b"));

        // "00" cannot match, and no backup folder appears, so the hash is checked before anything
        // is copied.
        assertThrows(HashMismatchException.class, () -> new UpdateApplier().apply(root, z, "00", "1.1", "1.0", "1"));
        assertFalse(Files.exists(root.resolve("glimpse-backups")), "a bad hash changes nothing");
        IOException dup = assertThrows(IOException.class,
                () -> new UpdateApplier().apply(root, z, sha(z), "1.1", "1.0", "2"));
        assertTrue(dup.getMessage().contains("'foo'"), dup.getMessage());
        assertEquals(before, Files.readString(root.resolve("glimpse.json")));
    }
}
