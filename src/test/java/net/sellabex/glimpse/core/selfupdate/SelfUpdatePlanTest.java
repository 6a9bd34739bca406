package net.sellabex.glimpse.core.selfupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.pack.MinecraftInstallDetector.Os;
import net.sellabex.glimpse.core.selfupdate.SelfUpdatePlan.Strategy;

/** Where this app is installed, and how each kind of install is (or is not) updated. */
class SelfUpdatePlanTest {
    private static final Manifest.NativeArtifact DEB = new Manifest.NativeArtifact("https://x/c.deb", "c.deb", 1, "bb");
    private static final Manifest.LauncherInfo LAUNCHER = new Manifest.LauncherInfo("2.0.0", "https://x/c.jar",
            "c.jar", 1, "cc", null, Map.of("linux", DEB,
                    "macos", new Manifest.NativeArtifact("https://x/c.dmg", "c.dmg", 1, "aa", "13.0", "arm64")));

    @Test
    void plansPerInstallKind() {
        InstallLocation jar = InstallLocator.locate(Os.LINUX, null, Path.of("/apps/c.jar"));
        assertEquals(Strategy.SWAP_FILE, SelfUpdatePlan.plan(jar, LAUNCHER, "1.9.9", p -> p.equals(Path.of("/apps"))).strategy());
        assertEquals(Strategy.MANUAL_ONLY, SelfUpdatePlan.plan(jar, LAUNCHER, "1.9.9", null).strategy());
        assertTrue(SelfUpdatePlan.plan(jar, LAUNCHER, "2.0.0", p -> true).blockedReason().contains("not newer"));
        InstallLocation classes = InstallLocator.locate(Os.LINUX, " ", Path.of("/ide/classes"));
        assertEquals(Strategy.MANUAL_ONLY, SelfUpdatePlan.plan(classes, LAUNCHER, "1.0", p -> true).strategy());
        assertEquals(InstallLocation.UNKNOWN, InstallLocator.locate(Os.OTHER, "/x/y", Path.of("/apps/c.jar")));

        InstallLocation mac = InstallLocator.locate(Os.MACOS, "/A/C.app/Contents/MacOS/C", null);
        assertEquals(Path.of("/A/C.app"), mac.swapTarget());
        assertEquals(Strategy.SWAP_DIRECTORY, SelfUpdatePlan.plan(mac, LAUNCHER, "1.0", p -> true, "13.10", "aarch64").strategy());
        SelfUpdatePlan old = SelfUpdatePlan.plan(mac, LAUNCHER, "1.0", p -> true, "12.9", null);
        assertNull(old.artifact());
        assertTrue(old.blockedReason().contains("macOS 13.0 or later"), old.blockedReason());
        assertTrue(SelfUpdatePlan.plan(mac, LAUNCHER, "1.0", p -> true, null, "amd64").blockedReason().contains("x86_64"));

        SelfUpdatePlan linux = SelfUpdatePlan.plan(InstallLocator.locate(Os.LINUX, "/opt/c/bin/c", null), LAUNCHER, "1.0", p -> true);
        assertEquals(Strategy.MANUAL_ONLY, linux.strategy());
        assertEquals(DEB, linux.artifact());
        assertEquals(Path.of("/opt/c"), linux.install().swapTarget());
    }
}
