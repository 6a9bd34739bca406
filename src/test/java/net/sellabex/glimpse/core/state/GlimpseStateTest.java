package net.sellabex.glimpse.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** glimpse.json: round trip, absent file, unreadable file, wrongly typed values. */
class GlimpseStateTest {
    @TempDir Path dir;

    @Test
    void roundTripsAndToleratesAbsentOrOddFiles() throws Exception {
        Path file = dir.resolve("new/glimpse.json");
        assertEquals(GlimpseState.Data.unknown(dir.resolve("new")), GlimpseState.read(file));

        GlimpseState.Data data = new GlimpseState.Data("C:\\Games\\\"mc\"\n", "1.0", null, true, null, "b");
        GlimpseState.write(file, data);
        assertEquals(data, GlimpseState.read(file));

        Files.writeString(file, "{\"installed_pack_version\": 3, \"auto_update_enabled\": \"true\"}");
        assertEquals(new GlimpseState.Data(null, null, null, false, null, null), GlimpseState.read(file));

        Files.writeString(file, "{\"pack_path\": ");
        IOException bad = assertThrows(IOException.class, () -> GlimpseState.read(file));
        assertTrue(bad.getMessage().contains(file.toString()), bad.getMessage());
    }
}
