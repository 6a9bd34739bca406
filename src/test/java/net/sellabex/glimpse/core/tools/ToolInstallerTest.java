package net.sellabex.glimpse.core.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installing a catalogue tool: mirror then official address, sha512 check, nothing left on a mismatch. */
class ToolInstallerTest {
    @TempDir Path game;

    private static final byte[] BYTES = "shader pack".getBytes();

    @Test
    void installsFromOfficialWhenMirrorAnswers404() throws Exception {
        // The catalogue entry, with the digest of the bytes served here in place of the release.
        ToolCatalog.Tool t = ToolCatalog.byId("photon-shader").orElseThrow();
        ToolCatalog.Tool tool = new ToolCatalog.Tool(t.id(), t.name(), t.kind(), t.version(), t.fileName(), 11,
                ToolInstaller.sha512(new ByteArrayInputStream(BYTES)).toUpperCase(), t.officialUrl(), true, t.licence());
        List<String> asked = new ArrayList<>();
        ToolInstaller installer = new ToolInstaller(url -> {
            asked.add(url);
            if (url.startsWith(ToolCatalog.SITE_BASE)) throw new ToolInstaller.NotFound(url);
            return new ByteArrayInputStream(BYTES);
        });

        Path placed = installer.install(game, tool);

        assertEquals(game.resolve("shaderpacks/photon_v1.3b.zip"), placed);
        assertEquals(List.of(ToolCatalog.SITE_BASE + "photon_v1.3b.zip", tool.officialUrl()), asked);
        assertTrue(ToolInstaller.installed(game, tool));
        try (var files = Files.list(placed.getParent())) {
            assertEquals(List.of(placed), files.toList());
        }
    }

    @Test
    void mismatchInstallsNothingAndStopsTrying() throws Exception {
        ToolCatalog.Tool sodium = ToolCatalog.byId("sodium").orElseThrow();
        List<String> asked = new ArrayList<>();
        IOException e = assertThrows(IOException.class, () -> new ToolInstaller(url -> {
            asked.add(url);
            return new ByteArrayInputStream(BYTES);
        }).install(game, sodium));
        assertTrue(e.getMessage().startsWith("Sodium"), e.getMessage());
        assertEquals(List.of(ToolCatalog.SITE_BASE + "sodium-fabric-0.9.2%2Bmc26.3.jar"), asked);
        try (var files = Files.list(game.resolve("mods"))) {
            assertEquals(0, files.count());
        }

        assertThrows(ToolInstaller.NotFound.class, () -> new ToolInstaller(url -> {
            throw new ToolInstaller.NotFound(url);
        }).install(game, sodium));
    }
}
