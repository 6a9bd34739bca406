package net.sellabex.glimpse.core.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Pack names: display names from the manifest title, and pack jar file names (parse, supersede). */
class PackNameTest {

    @Test
    void cleansTitles() {
        assertEquals("Home Hoarding", PackName.fromManifestTitle("Home Hoarding v0.2.0"));
        assertEquals("Evil Pack 1.0", PackName.fromManifestTitle(" \u202eEvil\u202c\tPack\n1.0 2.0"));
        assertEquals("1.0", PackName.fromManifestTitle("1.0"));
        assertEquals("Pack2", PackName.fromManifestTitle("Pack2"));
        assertEquals(PackName.FALLBACK, PackName.fromManifestTitle("\u200b"));
        assertNull(PackName.fromManifestTitleOrNull(null));
        String longName = PackName.fromManifestTitle("\uD83D\uDE00".repeat(50));
        assertEquals(PackName.MAX_LENGTH, longName.codePointCount(0, longName.length()));
        assertEquals("\uD83D\uDE00".repeat(39) + "…", longName);
    }

    @Test
    void parsesPackJarNamesOnly() {
        assertEquals(new PackJarName("alpha-", "home-hoarding", "0.2.0", "1.20.1", "alpha-home-hoarding-0.2.0+mc1.20.1.jar"),
                PackJarName.parse("alpha-home-hoarding-0.2.0+mc1.20.1.jar").orElseThrow());
        for (String bad : List.of("alpha-foo-1.0.jar", "beta-foo-1+mc1.jar", "mods/alpha-foo-1+mc1.jar",
                "alpha-foo-1+mc1.JAR", "alpha--1+mc1.jar", "alpha-foo-x1+mc1.jar")) {
            assertEquals(Optional.empty(), PackJarName.parse(bad), bad);
        }
    }

    @Test
    void sameModuleOtherFileSupersedes() {
        PackJarName a = PackJarName.parse("alpha-x-1+mc1.jar").orElseThrow();
        assertTrue(a.supersedes(PackJarName.parse("glimpse-alpha-x-2+mc1.jar").orElseThrow()));
        assertFalse(a.supersedes(a));
        assertFalse(a.supersedes(PackJarName.parse("alpha-X-2+mc1.jar").orElseThrow()));
        assertFalse(a.supersedes(PackJarName.parse("alpha-x-y-1+mc1.jar").orElseThrow()));
    }
}
