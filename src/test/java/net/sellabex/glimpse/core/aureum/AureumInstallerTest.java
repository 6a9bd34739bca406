/*
 * Tests AureumInstaller.install and AureumStatus.evaluate using mod jars built in memory and saved
 * as downloads in a temporary folder. IDS holds the mod ids accepted as Aureum, which both install
 * and AureumInstall.find use to recognise a jar. Install takes an AureumConsent, either a user
 * pressing install or a consent naming the existing copy to replace, and the refusal test checks
 * the mods folder is left empty.
 */
package net.sellabex.glimpse.core.aureum;

import static net.sellabex.glimpse.core.TestJars.mod;
import static net.sellabex.glimpse.core.TestJars.names;
import static net.sellabex.glimpse.core.TestJars.save;
import static net.sellabex.glimpse.core.TestJars.sha256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.apply.HashMismatchException;

/** L7: installing and updating Aureum with consent, its refusals, and Aureum status. */
class AureumInstallerTest {
    private static final Set<String> IDS = AureumJar.acceptedModIds("aureum");

    @TempDir Path tmp;

    @Test
    void installsAureumAndReportsItsStatus() throws Exception {
        Path mods = tmp.resolve("mods");
        // install gets the saved download, its expected hash and the target file name; the mods
        // folder does not exist yet.
        byte[] jar = mod("aureum", "3.1.0");
        AureumInstaller.InstallResult result = AureumInstaller.install(
                mods, save(tmp, jar), sha256(jar), "aureum-3.1.0.jar", IDS, AureumConsent.userPressedInstall());

        assertEquals("3.1.0", result.version());
        assertEquals(List.of("aureum-3.1.0.jar"), names(mods));
        String installed = AureumInstall.find(mods, IDS).orElseThrow().version();
        assertEquals(AureumStatus.State.UP_TO_DATE, AureumStatus.evaluate(installed, "3.1.0").state());
        // 3.2 is newer than the installed 3.1.0, so an update is offered.
        assertEquals(AureumStatus.State.UPDATE_AVAILABLE, AureumStatus.evaluate(installed, "3.2").state());
    }

    @Test
    void anUpdateRemovesEveryOtherCopyAndNeverBecomesAFirstInstall() throws Exception {
        Path mods = Files.createDirectories(tmp.resolve("mods"));
        // Upper-case mod id and extension: find is expected to match both regardless of case.
        Files.write(mods.resolve("Aureum-old.JAR"), mod("Aureum", "3.0"));
        byte[] jar = mod("aureum", "3.1");
        // The consent records the copy it replaces; once that file is gone the same consent no
        // longer applies, so the repeat install below fails.
        AureumConsent consent = AureumConsent.replacingExisting(AureumInstall.find(mods, IDS).orElseThrow());

        AureumInstaller.InstallResult result = AureumInstaller.install(
                mods, save(tmp, jar), sha256(jar), "aureum-3.1.jar", IDS, consent);

        // Every other copy is removed and reported by its old file name.
        assertEquals(List.of("Aureum-old.JAR"), result.removedFiles());
        assertEquals(List.of("aureum-3.1.jar"), names(mods));
        assertThrows(IOException.class,
                () -> AureumInstaller.install(mods, save(tmp, jar), sha256(jar), "aureum-3.1.jar", IDS, consent));
    }

    @Test
    void refusesWhatIsNotThePublishedAureumWithoutTouchingTheFolder() throws Exception {
        Path mods = Files.createDirectories(tmp.resolve("mods"));
        byte[] jar = mod("aureum", "3.1");
        byte[] other = mod("ouka", "3.1");
        AureumConsent pressed = AureumConsent.userPressedInstall();
        assertThrows(IllegalArgumentException.class,
                () -> AureumInstaller.install(mods, save(tmp, jar), sha256(jar), "a.jar", IDS, null));
        assertThrows(HashMismatchException.class,
                () -> AureumInstaller.install(mods, save(tmp, jar), sha256(other), "a.jar", IDS, pressed));
        assertThrows(IOException.class,
                () -> AureumInstaller.install(mods, save(tmp, other), sha256(other), "a.jar", IDS, pressed));
        assertThrows(IOException.class,
                () -> AureumInstaller.install(mods, save(tmp, jar), sha256(jar), "../a.jar", IDS, pressed));
        assertEquals(List.of(), names(mods));
        assertFalse(Files.exists(tmp.resolve("a.jar")));
    }

    @Test
    void statusNeverCallsAnUnclearInstallUpToDate() {
        // A blank installed version is unavailable whatever the latest is.
        assertEquals(AureumStatus.State.UNAVAILABLE, AureumStatus.evaluate(" ", null).state());
        // With no latest known, or with a suffixed installed version, the state is unclear rather
        // than up to date; an installed version newer than latest still counts as up to date.
        assertEquals(AureumStatus.State.INSTALLED_VERSION_UNCLEAR, AureumStatus.evaluate("3.1", null).state());
        assertEquals(AureumStatus.State.INSTALLED_VERSION_UNCLEAR, AureumStatus.evaluate("3.1-dev", "3.1").state());
        assertEquals(AureumStatus.State.UP_TO_DATE, AureumStatus.evaluate("3.2", "3.1").state());
    }
}
