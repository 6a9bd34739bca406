/*
 * Tests BrandInstaller.install with brand packages built in memory: zips whose mods folder holds
 * the brand's own jar and bundled libraries, or for one block a bare jar. listed describes each
 * bundled jar with block, mod id, path, version, size and hash, and published wraps them into the
 * BrandInfo the manifest would carry, taking the brand's mod id and version from the first jar.
 * The tests cover first install, updates guarded by a BrandConsent naming the jar being replaced,
 * packages that fail verification, conflicts with jars already in mods, and rolling back when a
 * step after the moves fails, checking the folder listing after each failure.
 */
package net.sellabex.glimpse.core.brand;

import static net.sellabex.glimpse.core.TestJars.mod;
import static net.sellabex.glimpse.core.TestJars.names;
import static net.sellabex.glimpse.core.TestJars.save;
import static net.sellabex.glimpse.core.TestJars.sha256;
import static net.sellabex.glimpse.core.TestJars.withModJson;
import static net.sellabex.glimpse.core.TestJars.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.manifest.Manifest.BrandInfo;
import net.sellabex.glimpse.core.manifest.Manifest.BrandInfo.BundledJar;

/** L4: installing a brand package with consent, its refusals and roll-back, and brand status. */
class BrandInstallerTest {
    @TempDir Path tmp;

    private Path mods() throws IOException {
        return Files.createDirectories(tmp.resolve("mods"));
    }

    private static BundledJar listed(String block, String modId, String version, byte[] jar) throws Exception {
        // The listed path is mods/ plus id, dash, version and .jar, so a package entry under
        // another name fails to match its listing.
        return new BundledJar(block, modId, "mods/" + modId + "-" + version + ".jar", version, jar.length, sha256(jar));
    }

    /** The block as the manifest publishes it for {@code pkg}; the first jar is the brand's own. */
    private static BrandInfo published(String block, byte[] pkg, BundledJar... jars) throws Exception {
        // Only the tsubomi block is published as a bare jar; every other block is a zip, and the
        // extension is all this helper changes.
        String file = block.equals("tsubomi") ? block + ".jar" : block + ".zip";
        return new BrandInfo(block, jars[0].modId(), jars[0].version(), "https://127.0.0.1/" + file, file,
                pkg.length, sha256(pkg), List.of(jars));
    }

    @Test
    void installsAPackageAndReportsItsStatus() throws Exception {
        byte[] own = mod("cherry", "1.5.0");
        byte[] lib = mod("cloth-config", "15.0.140");
        byte[] pkg = zip("mods/cherry-1.5.0.jar", own, "mods/cloth-config-15.0.140.jar", lib);
        BrandInfo info = published("cherry", pkg, listed("cherry", "cherry", "1.5.0", own),
                listed("cherry", "cloth-config", "15.0.140", lib));

        BrandInstaller.InstallResult result = BrandInstaller.install(
                tmp.resolve("mods"), save(tmp, pkg), info, BrandConsent.userPressedDownload());

        // Both jars land in mods under their package file names, without the mods/ prefix.
        assertEquals(List.of("cherry-1.5.0.jar", "cloth-config-15.0.140.jar"), result.installedFiles());
        assertEquals(List.of("cherry-1.5.0.jar", "cloth-config-15.0.140.jar"), names(tmp.resolve("mods")));
        String installed = BrandInstall.find(tmp.resolve("mods"), List.of("cherry")).orElseThrow().version();
        // The first argument is true in both calls; only the latest version differs, giving up to
        // date for 1.5.0 and an update for 1.5.1.
        assertEquals(BrandStatus.State.UP_TO_DATE, BrandStatus.evaluate(true, installed, info.latest()).state());
        assertEquals(BrandStatus.State.UPDATE_AVAILABLE, BrandStatus.evaluate(true, installed, "1.5.1").state());
    }

    @Test
    void anUpdateReplacesOlderJarsKeepsNewerOnesAndNeverBecomesAFirstInstall() throws Exception {
        Path mods = mods();
        // Existing copies: the brand's own old jar, an older lib and a keep that is newer than the
        // one bundled.
        Files.write(mods.resolve("cherry-old.jar"), mod("cherry", "1.0"));
        Files.write(mods.resolve("lib-1.0.jar"), mod("lib", "1.0"));
        Files.write(mods.resolve("keep-2.0.jar"), mod("keep", "2.0"));
        byte[] own = mod("cherry", "2.0");
        byte[] lib = mod("lib", "1.2");
        byte[] keep = mod("keep", "1.5");
        byte[] pkg = zip("mods/cherry-2.0.jar", own, "mods/lib-1.2.jar", lib, "mods/keep-1.5.jar", keep);
        BrandInfo info = published("cherry", pkg, listed("cherry", "cherry", "2.0", own),
                listed("cherry", "lib", "1.2", lib), listed("cherry", "keep", "1.5", keep));
        BrandConsent consent = BrandConsent.replacingExisting(BrandInstall.find(mods, List.of("cherry")).orElseThrow());

        BrandInstaller.InstallResult result = BrandInstaller.install(mods, save(tmp, pkg), info, consent);

        // Older copies of bundled jars are removed; the existing keep at 2.0 is newer than the
        // bundled 1.5, so it stays and the bundled one is not installed.
        assertEquals(List.of("cherry-old.jar", "lib-1.0.jar"), result.removedFiles());
        assertEquals("keep-2.0.jar", result.keptJars().get(0).fileName());
        List<String> after = List.of("cherry-2.0.jar", "keep-2.0.jar", "lib-1.2.jar");
        assertEquals(after, names(mods));
        // The jar this consent names is gone now, so the same update is refused.
        assertThrows(IOException.class, () -> BrandInstaller.install(mods, save(tmp, pkg), info, consent));
        // A null consent is an argument error and, like the refused repeat, leaves the folder as
        // listed above.
        assertThrows(IllegalArgumentException.class, () -> BrandInstaller.install(mods, save(tmp, pkg), info, null));
        assertEquals(after, names(mods));
    }

    @Test
    void aPackageThatDoesNotVerifyChangesNothing() throws Exception {
        Path mods = mods();
        // An unrelated jar that every refusal must leave as the only file in mods.
        Files.write(mods.resolve("other.jar"), mod("other", "1"));
        byte[] own = mod("cherry", "2.0");
        BundledJar ownListed = listed("cherry", "cherry", "2.0", own);
        byte[] pkg = zip("mods/cherry-2.0.jar", own);

        byte[] tampered = pkg.clone();
        // One bit flipped at offset 40: same length, different hash from the published one.
        tampered[40] ^= 1;
        assertRefused(tampered, published("cherry", pkg, ownListed));
        byte[] notAZip = "not a zip".getBytes();
        // Size and hash match these bytes, but they are not a zip.
        assertRefused(notAZip, published("cherry", notAZip, ownListed));
        // An entry climbing out of mods sits before the real jar.
        byte[] slip = zip("../evil.jar", own, "mods/cherry-2.0.jar", own);
        assertRefused(slip, published("cherry", slip, ownListed));
        // A truncated metadata file that cannot be parsed, listed with its correct hash.
        byte[] broken = withModJson("{\"id\": \"cherry\",");
        byte[] brokenPkg = zip("mods/cherry-2.0.jar", broken);
        assertRefused(brokenPkg, published("cherry", brokenPkg, listed("cherry", "cherry", "2.0", broken)));
        byte[] ouka = mod("ouka", "1");
        // ouka is bundled and even listed, yet the package is still refused.
        byte[] withOuka = zip("mods/cherry-2.0.jar", own, "mods/ouka-1.jar", ouka);
        assertRefused(withOuka, published("cherry", withOuka, ownListed, listed("cherry", "ouka", "1", ouka)));
        // A jar inside the package that no listing names.
        byte[] unlisted = zip("mods/cherry-2.0.jar", own, "mods/extra.jar", ouka);
        assertRefused(unlisted, published("cherry", unlisted, ownListed));
        // File name and listing say 2.0.0 while the jar's own metadata says 2.0.
        byte[] wrongVersion = zip("mods/cherry-2.0.0.jar", own);
        assertRefused(wrongVersion, published("cherry", wrongVersion, listed("cherry", "cherry", "2.0.0", own)));
    }

    private void assertRefused(byte[] download, BrandInfo info) throws IOException {
        // Each refused install must throw BrandVerificationException and leave other.jar as the
        // only file.
        assertThrows(BrandVerificationException.class, () -> BrandInstaller.install(
                tmp.resolve("mods"), save(tmp, download), info, BrandConsent.userPressedDownload()));
        assertEquals(List.of("other.jar"), names(tmp.resolve("mods")));
    }

    @Test
    void refusesToInstallBesideAConflictingJar() throws Exception {
        Path mods = mods();
        Files.write(mods.resolve("optifabric.jar"), mod("optifabric", "1"));
        // The brand's metadata declares it breaks any version of the mod already in mods, so that
        // jar is reported as the conflict.
        byte[] own = withModJson("{\"id\": \"cherry\", \"version\": \"2.0\", \"breaks\": {\"optifabric\": \"*\"}}");
        byte[] pkg = zip("mods/cherry-2.0.jar", own);
        BrandConflictException conflict = assertThrows(BrandConflictException.class, () -> BrandInstaller.install(
                mods, save(tmp, pkg), published("cherry", pkg, listed("cherry", "cherry", "2.0", own)),
                BrandConsent.userPressedDownload()));
        assertEquals(List.of(mods.resolve("optifabric.jar")), conflict.conflictingJars());

        // Two copies of a bundled library, one not older: Corvus will not choose which to delete.
        Files.write(mods.resolve("lib-a.jar"), mod("lib", "1.0"));
        Files.write(mods.resolve("lib-b.jar"), mod("lib", "3.0"));
        byte[] plain = mod("cherry", "2.0");
        byte[] lib = mod("lib", "2.0");
        byte[] pkg2 = zip("mods/cherry-2.0.jar", plain, "mods/lib-2.0.jar", lib);
        assertThrows(IOException.class, () -> BrandInstaller.install(mods, save(tmp, pkg2),
                published("cherry", pkg2, listed("cherry", "cherry", "2.0", plain), listed("cherry", "lib", "2.0", lib)),
                BrandConsent.userPressedDownload()));
        assertEquals(List.of("lib-a.jar", "lib-b.jar", "optifabric.jar"), names(mods));
    }

    @Test
    void aFailureAfterTheMovesPutsTheFolderBack() throws Exception {
        Path mods = mods();
        byte[] old = mod("cherry", "1.0");
        Files.write(mods.resolve("cherry-1.0.jar"), old);
        byte[] own = mod("cherry", "2.0");
        byte[] pkg = zip("mods/cherry-2.0.jar", own);
        BrandConsent consent = BrandConsent.replacingExisting(BrandInstall.find(mods, List.of("cherry")).orElseThrow());

        // The last argument is a step that throws after the files have moved; the old jar must be
        // back with its original bytes.
        assertThrows(IOException.class, () -> BrandInstaller.install(mods, save(tmp, pkg),
                published("cherry", pkg, listed("cherry", "cherry", "2.0", own)), consent, null,
                () -> { throw new IOException("disk full"); }));

        assertEquals(List.of("cherry-1.0.jar"), names(mods));
        assertArrayEquals(old, Files.readAllBytes(mods.resolve("cherry-1.0.jar")));
    }

    @Test
    void aBareJarBrandIsInstalledFromTheDownloadedJarItself() throws Exception {
        // tsubomi is published as a bare jar, so the download itself is the brand's jar.
        byte[] jar = mod("tsubomi", "1.2.0");
        BrandInstaller.InstallResult result = BrandInstaller.install(tmp.resolve("mods"), save(tmp, jar),
                published("tsubomi", jar, listed("tsubomi", "tsubomi", "1.2.0", jar)), BrandConsent.userPressedDownload());
        // The installed jar is named from the listing's mods path and is byte for byte the
        // download.
        assertEquals(tmp.resolve("mods/tsubomi-1.2.0.jar"), result.ownJar());
        assertArrayEquals(jar, Files.readAllBytes(result.ownJar()));
    }
}
