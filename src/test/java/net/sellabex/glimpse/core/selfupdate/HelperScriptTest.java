package net.sellabex.glimpse.core.selfupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.pack.MinecraftInstallDetector.Os;

/** The posix self-update helper, run by bash (swap on a proven start, else roll back), and its start markers. */
class HelperScriptTest {
    @TempDir Path tmp;

    /** Writes the helper where the app puts it, waits for an exited "app" and returns bash's exit code. */
    private int run(Path target, Path staged, Path marker, List<String> relaunch, int startWait) throws Exception {
        Process app = new ProcessBuilder("true").start();
        app.waitFor();
        Path data = tmp.resolve("data");
        Path script = SelfUpdateMarkers.scriptName(data, "2.0.0");
        Files.createDirectories(script.getParent());
        Files.writeString(script, HelperScript.posix(new HelperScript.Spec(app.pid(), target, staged,
                staged.getParent(), tmp.resolve("old.bak"), marker, SelfUpdateMarkers.helperLog(data), relaunch,
                "1.0", "2.0.0", 5, startWait)));
        Process p = new ProcessBuilder("bash", script.toString()).redirectErrorStream(true).start();
        try {
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
            assertFalse(Files.exists(script), "the helper deletes itself");
            return p.exitValue();
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void swapsPortableJarOnceNewVersionProvesItStarted() throws Exception {
        Path jar = Files.writeString(Files.createDirectories(tmp.resolve("my app")).resolve("c.jar"), "OLD");
        InstallLocation where = InstallLocator.locate(Os.LINUX, null, jar);
        Manifest.LauncherInfo latest = new Manifest.LauncherInfo("2.0.0", "https://x/c.jar", "c.jar", 3, "aa", null, null);
        assertTrue(SelfUpdatePlan.plan(where, latest, "1.0", SelfUpdatePlan.realWritability()).isAutomatic());
        Path staged = Files.writeString(Files.createDirectories(where.stagingParent().resolve(".stage")).resolve("c.jar"), "NEW");
        Path marker = SelfUpdateMarkers.markerFile(tmp.resolve("data"), "2.0.0");

        assertEquals(0, run(where.swapTarget(), staged, marker, List.of("touch", marker.toString()), 5));
        assertEquals("NEW", Files.readString(jar));
        assertFalse(Files.exists(staged.getParent()) || Files.exists(tmp.resolve("old.bak")));
        assertTrue(Files.readString(SelfUpdateMarkers.helperLog(tmp.resolve("data"))).contains("SUCCESS: Corvus 2.0.0 started"));
    }

    @Test
    void rollsBackBundleWhenNoStartIsProven() throws Exception {
        Path app = tmp.resolve("C.app");
        Files.writeString(Files.createDirectories(app.resolve("Contents")).resolve("v"), "OLD");
        Path staged = tmp.resolve("stage/C.app");
        Files.writeString(Files.createDirectories(staged.resolve("Contents")).resolve("v"), "NEW");

        assertEquals(5, run(Path.of(app + "/"), staged, tmp.resolve("never"), List.of("true"), 1));
        assertEquals("OLD", Files.readString(app.resolve("Contents/v")));
        try (var left = Files.list(tmp)) {
            assertEquals(List.of("C.app", "data"), left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void refusesVersionsThatCouldBreakTheScript() {
        for (String bad : List.of("", "1.0';id;'", "x".repeat(65))) {
            assertThrows(IllegalArgumentException.class, () -> HelperScript.posix(new HelperScript.Spec(
                    1, tmp, tmp, tmp, tmp, tmp, tmp, List.of(), "1.0", bad)), bad);
        }
    }

    @Test
    void marksAndSweepsByVersion() throws Exception {
        assertEquals("started-.._1.0-_", SelfUpdateMarkers.markerFile(tmp, "../1.0-β").getFileName().toString());
        SelfUpdateMarkers.markStarted(tmp, "1.0");
        SelfUpdateMarkers.markStarted(tmp, "2.0/x");
        Files.writeString(SelfUpdateMarkers.helperLog(tmp), "log");
        SelfUpdateMarkers.sweepOtherVersions(tmp, "2.0/x");
        try (var left = Files.list(SelfUpdateMarkers.dir(tmp))) {
            assertEquals(List.of("helper.log", "started-2.0_x"), left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }
}
