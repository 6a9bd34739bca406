package net.sellabex.glimpse.core.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resolving a picked folder to a pack root, and finding the Minecraft install. */
class PackRootDetectorTest {
    @TempDir Path home;

    @Test
    void resolvesRootOrModsFolderAndFindsInstall() throws Exception {
        Path mc = Files.createDirectories(home.resolve(".minecraft/mods")).getParent();
        assertEquals(java.util.Optional.empty(), MinecraftInstallDetector.detect(MinecraftInstallDetector.Os.LINUX, home, Map.of()));
        assertEquals(mc, MinecraftInstallDetector.findInstall(MinecraftInstallDetector.osFromName("Linux"), home, null).orElseThrow());
        Files.writeString(mc.resolve("mods/a.jar"), "");

        assertEquals(new PackRootDetector.Resolution(mc, mc, false), PackRootDetector.resolve(mc));
        assertEquals(new PackRootDetector.Resolution(mc, mc.resolve("mods"), true),
                PackRootDetector.resolve(mc.resolve("mods")));
        assertEquals(mc, MinecraftInstallDetector.detect(MinecraftInstallDetector.osFromName("Darwin"), home, Map.of()).orElseThrow());
    }

    @Test
    void refusesFoldersThatAreNoPackRoot() throws Exception {
        Path emptyMods = Files.createDirectories(home.resolve("e/mods"));
        Path jars = Files.createDirectories(home.resolve("jars"));
        Files.writeString(jars.resolve("x.jar"), "");
        Map<Path, String> cases = Map.of(
                home.resolve("missing"), "doesn't exist",
                emptyMods, "no mod (.jar) files",
                emptyMods.getParent(), "it is empty",
                jars, "not called \"mods\"",
                home, "no mods/ subdirectory");
        cases.forEach((dir, says) -> {
            NotAPackRootException e = assertThrows(NotAPackRootException.class, () -> PackRootDetector.resolve(dir));
            assertTrue(e.getMessage().contains(says), e.getMessage());
        });
        assertThrows(NotAPackRootException.class, () -> PackRootDetector.resolve(null));

        Files.writeString(home.resolve("e/glimpse.json"), "{}");
        assertTrue(PackRootDetector.isResolvable(home.resolve("e")));
    }
}
