package net.sellabex.glimpse.core.owned;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading glimpse-owned.txt and deciding which paths it owns. */
class OwnedPathsTest {
    @TempDir Path root;

    @Test
    void readsListAndMatchesOnlyOwnedPaths() throws Exception {
        assertEquals(List.of(), OwnedPaths.readFromDirectory(root));
        Files.writeString(root.resolve(OwnedPaths.FILE_NAME), "  # note\r\n mods/a.jar \r\n\r\nconfig\\x/\n");
        List<String> owned = OwnedPaths.readFromDirectory(root);
        assertEquals(List.of("mods/a.jar", "config\\x/"), owned);

        assertTrue(OwnedPaths.isOwned(owned, "mods/a.jar"));
        assertTrue(OwnedPaths.isOwned(owned, "config/x/deep/y.toml"));
        assertFalse(OwnedPaths.isOwned(owned, "mods/a.jar.disabled"));
        assertFalse(OwnedPaths.isOwned(owned, "config/xy.toml"));
        assertFalse(OwnedPaths.isOwned(owned, "config/x"));
        assertFalse(OwnedPaths.isOwned(owned, "Mods/a.jar"));
    }
}
