package net.sellabex.glimpse.core.brand;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import net.sellabex.glimpse.core.hash.Sha256Verifier;
import net.sellabex.glimpse.core.hash.Sha512Verifier;
import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.util.FileTrees;
import net.sellabex.glimpse.core.util.ModsFolderLock;
import net.sellabex.glimpse.core.util.Problems;
import net.sellabex.glimpse.core.zip.SafeZipExtractor;
import net.sellabex.glimpse.core.zip.ZipSlipException;

/**
 * Installs a product package into a Minecraft instance's {@code mods} folder.
 *
 * <p>Every check — size, hashes, the listed contents, the mod ids and versions the jars declare,
 * and what the product's own jar breaks — runs before the folder is touched.
 *
 * <ol>
 *   <li><b>A package that does not verify is never installed.</b>
 *   <li><b>An update is not an install.</b> When the consent names a jar to replace and that jar
 *       is no longer in the folder, the update is refused rather than becoming a first install.
 * </ol>
 *
 * <p>A bundled dependency already in the folder is replaced only when it is older than the
 * bundled one; a single copy whose version cannot be compared is kept.
 *
 * <p>{@link #install} unpacks and checks the package in a scratch directory, stages the new jars
 * inside the mods folder, sets aside the jars being replaced, moves the staged jars into place and
 * reads the folder back. If anything fails, the folder is put back as it was.
 */
public final class BrandInstaller {

    /** Suffix of a jar staged inside the mods folder before it is moved into place. */
    static final String STAGED_SUFFIX = ".jar.part";

    /** Suffix given to an old jar while it is set aside. */
    static final String SET_ASIDE_SUFFIX = ".jar.old";

    /**
     * What was done, in terms a player can read back. {@code keptJars} lists the bundled
     * dependencies left as they were, because the copy in the folder is not older than the bundled
     * one or its version could not be compared.
     */
    public record InstallResult(
            Path ownJar,
            String version,
            List<String> installedFiles,
            List<String> removedFiles,
            List<KeptJar> keptJars,
            List<String> leftoverFiles) {}

    /**
     * One bundled jar that was deliberately left alone.
     *
     * <p>{@code fileName} is the jar standing in the mods folder and {@code version} the version
     * it declares; {@code bundledVersion} is the version the package carries.
     *
     * <p>{@code comparable} is {@code false} when the two versions could not be compared.
     */
    public record KeptJar(
            String modId,
            String fileName,
            String version,
            String bundledVersion,
            boolean comparable) {}

    /** A jar that passed every check, with where it goes and where its bytes are. */
    private record Placement(
            Manifest.BrandInfo.BundledJar jar, Path verifiedSource, Path target) {}

    /** What will happen to one bundled jar. */
    private enum Action {
        INSTALL,
        KEEP,
        REPLACE
    }

    /** Runs once everything has been put in place, before the folder is read back. */
    @FunctionalInterface
    interface AfterPlacement {
        void run() throws IOException;
    }

    private BrandInstaller() {}

    /**
     * @param modsDir        the instance's mods folder; it is created if it does not exist yet
     * @param downloadedZip  the product package that was just downloaded
     * @param published      the trusted manifest block describing it
     * @param consent        why the install is allowed to happen; there is no default
     */
    public static InstallResult install(
            Path modsDir, Path downloadedZip, Manifest.BrandInfo published, BrandConsent consent)
            throws IOException {
        return install(modsDir, downloadedZip, published, consent, null, () -> {});
    }

    /**
     * A null workParent puts the scratch directory in the default temporary location.
     * afterPlacement runs between the moves and the read-back.
     */
    static InstallResult install(
            Path modsDir,
            Path downloadedZip,
            Manifest.BrandInfo published,
            BrandConsent consent,
            Path workParent,
            AfterPlacement afterPlacement)
            throws IOException {
        // Nothing may happen before consent is established; there is no unconditional install path.
        if (consent == null) {
            throw new IllegalArgumentException(
                    "Installing "
                            + published.displayName()
                            + " requires a BrandConsent saying why it is allowed. There is no"
                            + " unconditional install path, on purpose.");
        }
        if (published == null || modsDir == null || downloadedZip == null) {
            throw new IllegalArgumentException(
                    "Installing "
                            + (published == null ? "a brand" : published.displayName())
                            + " needs a mods folder, a downloaded package and the manifest block"
                            + " that describes it.");
        }
        // All folder reads and changes from here on run inside ModsFolderLock.hold.
        return ModsFolderLock.hold(
                () ->
                        installHoldingLock(
                                modsDir,
                                downloadedZip,
                                published,
                                consent,
                                workParent,
                                afterPlacement));
    }

    private static InstallResult installHoldingLock(
            Path modsDir,
            Path downloadedZip,
            Manifest.BrandInfo published,
            BrandConsent consent,
            Path workParent,
            AfterPlacement afterPlacement)
            throws IOException {
        // The same id set decides which listed jars may not be bundled, which jars in the folder
        // count as the product, and what the final read-back accepts.
        Set<String> ownIds = BrandJar.acceptedModIds(published.block(), published.modId());

        // Before the downloaded bytes are read at all: a package may not list another product's
        // jar, nor one of this product's own mod ids as a bundled dependency.
        refuseJarsThatAreNotThisBrandsToBundle(published, ownIds, modsDir);

        // The size is checked first because it costs nothing. SHA-256 is what says "this is the
        // file the publisher listed"; SHA-512 is a second check when the manifest publishes one,
        // and a package that fails it is not installed however the SHA-256 turned out.
        long size = Files.size(downloadedZip);
        if (size != published.fileSize()) {
            throw new BrandVerificationException(
                    "The downloaded "
                            + published.fileName()
                            + " is "
                            + size
                            + " bytes, but the manifest publishes "
                            + published.fileSize()
                            + "; aborting before making any change to "
                            + modsDir);
        }
        if (!Sha256Verifier.verify(downloadedZip, published.sha256())) {
            throw new BrandVerificationException(
                    "SHA-256 mismatch for "
                            + published.fileName()
                            + " (expected "
                            + published.sha256()
                            + "); aborting before making any change to "
                            + modsDir);
        }
        if (published.sha512() != null
                && !Sha512Verifier.verify(downloadedZip, published.sha512())) {
            throw new BrandVerificationException(
                    "SHA-512 mismatch for "
                            + published.fileName()
                            + " (expected "
                            + published.sha512()
                            + "); aborting before making any change to "
                            + modsDir);
        }

        // workParent, when given, is where the scratch directory is created.
        Path work =
                workParent == null
                        ? Files.createTempDirectory("corvus-" + published.block() + "-")
                        : Files.createTempDirectory(
                                workParent, "corvus-" + published.block() + "-");
        try {
            // The inner try only turns unpacking failures into a verification error. The outer
            // try's finally removes the scratch directory on every path.
            try {
                // A bare-jar package is the product jar itself. It is copied to the path the
                // manifest lists for the own jar, so the checks below find it just as they would
                // in an unpacked package.
                if (published.bareJar()) {
                    Path own = work.resolve(published.ownJar().path());
                    Files.createDirectories(own.getParent());
                    Files.copy(downloadedZip, own);
                } else {
                    SafeZipExtractor.extract(downloadedZip, work);
                }
            } catch (ZipSlipException | ZipException e) {
                throw new BrandVerificationException(
                        "Refusing to unpack "
                                + published.fileName()
                                + ": "
                                + Problems.reason(e)
                                + ". Nothing in "
                                + modsDir
                                + " was changed.",
                        e);
            }
            // The contents are verified before the breaks are read, so the breaks come from a jar
            // whose hash has already matched.
            verifyContents(published, work, modsDir);
            refuseWhatTheJarBreaks(published, work, modsDir);

            // The product's jars already standing in the folder, read once.
            List<BrandInstall.Found> ownBefore = BrandInstall.findAll(modsDir, ownIds);

            // An update must still find the jar its consent names in the folder; otherwise it is
            // refused rather than becoming a first install.
            if (!consent.isFirstInstallAllowed()) {
                // When a first install is not allowed, the consent is expected to name the jar
                // being replaced.
                BrandInstall.Found expected = consent.replacing().orElseThrow();
                // Jars are compared by file identity where both paths exist, otherwise by
                // normalized path.
                if (!containsSameFile(jarsOf(ownBefore), expected.jar())) {
                    throw new IOException(
                            published.displayName()
                                    + " is no longer installed in "
                                    + modsDir
                                    + " (expected "
                                    + expected.jar().getFileName()
                                    + "), so there is nothing to update. Nothing was installed — an"
                                    + " automatic update must never become a first install.");
                }
            }

            // Decide, for every jar this package carries, what the folder's next state holds.
            Manifest.BrandInfo.BundledJar ownJar = published.ownJar();
            List<Placement> placements = new ArrayList<>();
            List<Path> removals = new ArrayList<>();
            List<KeptJar> kept = new ArrayList<>();

            // The product's own jar must stay at index 0 of placements, because commit reports
            // placements.get(0).target() as ownJar and hands it to verifyExactlyOneOfEach as the
            // one jar allowed to declare the product.
            placements.add(placementOf(ownJar, work, modsDir));
            // Every jar in the folder that declares one of the product's ids is set aside,
            // whatever its file name, so that after the move exactly one such jar remains.
            removals.addAll(jarsOf(ownBefore));

            for (Manifest.BrandInfo.BundledJar dependency : published.dependencyJars()) {
                List<BrandInstall.Found> existing =
                        BrandInstall.findAll(modsDir, List.of(dependency.modId()));
                switch (decide(published.displayName(), dependency, existing, modsDir)) {
                    case INSTALL -> placements.add(placementOf(dependency, work, modsDir));
                    case KEEP -> {
                        // decide returns KEEP only when exactly one copy exists, so index 0 is
                        // that copy.
                        BrandInstall.Found theirs = existing.get(0);
                        kept.add(
                                new KeptJar(
                                        dependency.modId(),
                                        String.valueOf(theirs.jar().getFileName()),
                                        theirs.version(),
                                        dependency.version(),
                                        BrandVersions.compareOrNull(
                                                        theirs.version(), dependency.version())
                                                != null));
                    }
                    case REPLACE -> {
                        placements.add(placementOf(dependency, work, modsDir));
                        // With several copies, REPLACE means every one was older, so all of them
                        // are set aside.
                        removals.addAll(jarsOf(existing));
                    }
                }
            }

            // Anything already standing at a target must be one of the jars this install sets
            // aside; otherwise the install is refused.
            for (Placement placement : placements) {
                // A file already at the target is allowed only when it is itself being set aside.
                // For example, the old jar has the same file name, so it is moved away before the
                // staged jar takes that name. NOFOLLOW_LINKS makes a symbolic link count as
                // present even when the file it points to is missing.
                if (Files.exists(placement.target(), LinkOption.NOFOLLOW_LINKS)
                        && !containsSameFile(removals, placement.target())) {
                    throw new IOException(
                            "Refusing to install "
                                    + published.displayName()
                                    + ": "
                                    + placement.target()
                                    + " already exists and is not a jar this install replaces (it"
                                    + " does not declare "
                                    + placement.jar().modId()
                                    + " at an older version). Nothing in "
                                    + modsDir
                                    + " was changed.");
                }
            }

            // Only now, with everything found verified, does the folder see any of it.
            Files.createDirectories(modsDir);
            return commit(modsDir, ownIds, published, placements, removals, kept, afterPlacement);
        } finally {
            // The scratch directory is removed on success and on failure. A failure to delete it
            // does not change the outcome.
            deleteTreeQuietly(work);
        }
    }

    /**
     * Refuses the install when the product's own jar unconditionally breaks a mod that is already
     * in the folder.
     */
    private static void refuseWhatTheJarBreaks(
            Manifest.BrandInfo published, Path work, Path modsDir) throws BrandConflictException {
        // The broken ids are read from the unpacked own jar, which has already passed the size,
        // hash, id and version checks.
        Set<String> broken = BrandJar.unconditionalBreaks(work.resolve(published.ownJar().path()));
        if (broken.isEmpty()) {
            return;
        }
        // An empty clash means none of the broken mods is in the folder, so the install may go on.
        List<Path> clash = jarsOf(BrandInstall.findAll(modsDir, broken));
        if (clash.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (Path jar : clash) {
            names.add(String.valueOf(jar.getFileName()));
        }
        throw new BrandConflictException(
                published.displayName()
                        + " cannot be used together with "
                        + String.join(", ", names)
                        + ": Fabric Loader refuses to start the game when they are installed"
                        + " together. Remove "
                        + (names.size() == 1 ? "that jar" : "those jars")
                        + " from "
                        + modsDir
                        + " first (or choose another install location), then install "
                        + published.displayName()
                        + " again. Nothing in "
                        + modsDir
                        + " was changed.",
                clash);
    }

    /**
     * Refuses a package that lists a jar belonging to another product, or one of this product's
     * own mod ids as a bundled dependency.
     */
    private static void refuseJarsThatAreNotThisBrandsToBundle(
            Manifest.BrandInfo published, Set<String> ownIds, Path modsDir)
            throws BrandVerificationException {
        for (Manifest.BrandInfo.BundledJar jar : published.jars()) {
            // This runs before any hash is computed, so a package listing another product's jar is
            // refused without reading the download.
            if (BrandJar.isOneOf(jar.modId(), BrandJar.otherProductModIds(published.block()))) {
                throw new BrandVerificationException(
                        "Refusing to install "
                                + published.displayName()
                                + ": its package lists a jar for mod id "
                                + jar.modId()
                                + ", which belongs to another product that Corvus only installs"
                                + " when the player asks for it. Nothing in "
                                + modsDir
                                + " was changed.");
            }
            // The product's own jar is the one listed jar allowed to carry its mod id.
            boolean isOwnJar = BrandJar.isOneOf(jar.modId(), List.of(published.modId()));
            // Only the manifest's own mod id may be listed. Any other accepted id of the product
            // listed as a dependency is refused.
            if (!isOwnJar && BrandJar.isOneOf(jar.modId(), ownIds)) {
                throw new BrandVerificationException(
                        "Refusing to install "
                                + published.displayName()
                                + ": its package lists "
                                + jar.modId()
                                + " as a bundled dependency, but that is one of "
                                + published.displayName()
                                + "'s own mod ids "
                                + ownIds
                                + ". Nothing in "
                                + modsDir
                                + " was changed.");
            }
        }
    }

    /**
     * Checks every jar the package is listed to carry, and the reverse direction as well: a jar
     * in the package's mods folder that is not listed is refused.
     */
    private static void verifyContents(Manifest.BrandInfo published, Path work, Path modsDir)
            throws IOException {
        for (Manifest.BrandInfo.BundledJar jar : published.jars()) {
            Path file = work.resolve(jar.path());
            // NOFOLLOW_LINKS keeps a symbolic link in the package from counting as the listed jar.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new BrandVerificationException(
                        published.fileName()
                                + " does not contain "
                                + jar.path()
                                + ", which its manifest lists. Nothing in "
                                + modsDir
                                + " was changed.");
            }
            long size = Files.size(file);
            if (size != jar.fileSize()) {
                throw new BrandVerificationException(
                        jar.path()
                                + " inside "
                                + published.fileName()
                                + " is "
                                + size
                                + " bytes, but the manifest publishes "
                                + jar.fileSize()
                                + ". Nothing in "
                                + modsDir
                                + " was changed.");
            }
            if (!Sha256Verifier.verify(file, jar.sha256())) {
                throw new BrandVerificationException(
                        "SHA-256 mismatch for "
                                + jar.path()
                                + " inside "
                                + published.fileName()
                                + " (expected "
                                + jar.sha256()
                                + "). Nothing in "
                                + modsDir
                                + " was changed.");
            }
            // The jar must declare the mod id and the version the manifest lists for it.
            Optional<BrandJar.Identity> identity = BrandJar.identityOf(file);
            String declaredId = identity.map(BrandJar.Identity::modId).orElse(null);
            // The declared id is matched with the same isOneOf rule used for the product's ids.
            if (declaredId == null || !BrandJar.isOneOf(declaredId, List.of(jar.modId()))) {
                throw new BrandVerificationException(
                        "Refusing to install "
                                + jar.path()
                                + ": its fabric.mod.json declares mod id "
                                + (declaredId == null ? "nothing" : declaredId)
                                + ", but the manifest lists it as "
                                + jar.modId()
                                + ". Nothing in "
                                + modsDir
                                + " was changed.");
            }
            // identity is present here, because declaredId, taken from it, was not null.
            String declaredVersion = identity.get().version();
            // The version is compared as an exact string, not by version order. For example, "1.2"
            // in the manifest against "1.2.0" in the jar is refused.
            if (!jar.version().equals(declaredVersion)) {
                throw new BrandVerificationException(
                        "Refusing to install "
                                + jar.path()
                                + ": it declares version "
                                + declaredVersion
                                + ", but the manifest lists "
                                + jar.version()
                                + ". Nothing in "
                                + modsDir
                                + " was changed.");
            }
        }
        // Any jar under the package's mods folder that the manifest does not list was never
        // verified, so the whole package is refused.
        Path packagedMods = work.resolve("mods");
        // A package without a top-level mods folder has nothing for this reverse check to find.
        if (!Files.isDirectory(packagedMods)) {
            return;
        }
        Set<String> listed = new HashSet<>();
        for (Manifest.BrandInfo.BundledJar jar : published.jars()) {
            listed.add(jar.path());
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(packagedMods)) {
            // Sorting makes the reported unlisted jar the same on every run.
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            // Relative paths are written with forward slashes so they match the manifest's form on
            // every platform. For example, mods\a.jar becomes mods/a.jar.
            String relative = work.relativize(file).toString().replace('\\', '/');
            // The suffix test ignores case, so ".JAR" counts as a jar too. Files that are not jars
            // under mods are not refused.
            if (relative.toLowerCase(Locale.ROOT).endsWith(".jar") && !listed.contains(relative)) {
                throw new BrandVerificationException(
                        "Refusing to install "
                                + published.fileName()
                                + ": it carries "
                                + relative
                                + ", which its manifest does not list. The manifest's list is the"
                                + " whole of what Corvus installs, so a package holding more than it"
                                + " describes is not installed at all. Nothing in "
                                + modsDir
                                + " was changed.");
            }
        }
    }

    /**
     * What happens to one bundled jar depending on what stands in the folder. A single copy whose
     * version cannot be compared defaults to {@link Action#KEEP}, keeping the player's file over
     * taking ours.
     */
    private static Action decide(
            String brand,
            Manifest.BrandInfo.BundledJar bundled,
            List<BrandInstall.Found> existing,
            Path modsDir)
            throws IOException {
        if (existing.isEmpty()) {
            return Action.INSTALL;
        }
        if (existing.size() > 1) {
            // Several copies are replaced only when every one is strictly older than the bundled
            // version; a copy that is not older, or cannot be compared, means Corvus will not
            // choose which of them to delete.
            boolean everyCopyIsOlder = true;
            List<String> described = new ArrayList<>();
            for (BrandInstall.Found copy : existing) {
                Integer order = BrandVersions.compareOrNull(copy.version(), bundled.version());
                // compareOrNull gives null when the versions cannot be compared and a negative
                // number when the copy is older. For example, copies 1.0 and 1.1 against a bundled
                // 1.2 are replaced, while copies 1.2 and 1.1 are refused.
                if (order == null || order >= 0) {
                    everyCopyIsOlder = false;
                }
                described.add(
                        copy.jar().getFileName()
                                + " ("
                                + (copy.version() == null ? "no version" : copy.version())
                                + ")");
            }
            if (everyCopyIsOlder) {
                return Action.REPLACE;
            }
            throw new IOException(
                    "Refusing to install "
                            + brand
                            + ": "
                            + modsDir
                            + " already holds "
                            + existing.size()
                            + " jars declaring "
                            + bundled.modId()
                            + " — "
                            + String.join(", ", described)
                            + ". Fabric refuses to load two jars declaring the same mod id, and at"
                            + " least one of these is not older than the "
                            + bundled.version()
                            + " that "
                            + brand
                            + " bundles, so Corvus will not choose which of them to delete. Remove"
                            + " the copy you do not want, then try again. Nothing was changed.");
        }
        Integer order = BrandVersions.compareOrNull(existing.get(0).version(), bundled.version());
        // With a single copy, an equal, newer or incomparable version is kept and only a strictly
        // older one is replaced.
        return (order != null && order < 0) ? Action.REPLACE : Action.KEEP;
    }

    /**
     * The only stage that touches the folder.
     *
     * <ol>
     *   <li>Stage each new jar inside the mods folder itself.
     *   <li>Move every jar being replaced aside, inside the mods folder. This is a move, not a
     *       delete.
     *   <li>Move the staged jars to their final names.
     *   <li>Read the folder back: exactly one jar declaring the product and one per bundled
     *       dependency.
     * </ol>
     *
     * <p>If any step fails, the placed jars are deleted, the set-aside jars are moved back, and
     * the player is told whether the folder was put back or which files were not.
     */
    private static InstallResult commit(
            Path modsDir,
            Set<String> ownIds,
            Manifest.BrandInfo published,
            List<Placement> placements,
            List<Path> removals,
            List<KeptJar> kept,
            AfterPlacement afterPlacement)
            throws IOException {
        List<Path> staged = new ArrayList<>();
        Map<Path, Path> setAside = new LinkedHashMap<>();
        List<Path> placed = new ArrayList<>();
        try {
            for (Placement placement : placements) {
                // Staging inside the mods folder keeps the final move within one directory, where
                // ATOMIC_MOVE can apply. The staged name ends in .jar.part, not .jar.
                Path part = Files.createTempFile(modsDir, tempPrefix(published), STAGED_SUFFIX);
                staged.add(part);
                // REPLACE_EXISTING is needed because createTempFile has already made an empty file
                // at part.
                Files.copy(placement.verifiedSource(), part, StandardCopyOption.REPLACE_EXISTING);
            }
            for (Path superseded : removals) {
                // The placeholder is created first so the set-aside name is unique within the
                // folder. The move below then replaces it, which is why this move passes
                // replaceExisting as true.
                Path aside =
                        Files.createTempFile(modsDir, tempPrefix(published), SET_ASIDE_SUFFIX);
                try {
                    move(superseded, aside, true);
                } catch (IOException e) {
                    // The failed jar was never recorded in setAside, so rollBack will not try to
                    // move it back. Only the empty placeholder needs to go.
                    Files.deleteIfExists(aside);
                    throw new IOException(
                            "could not move "
                                    + superseded.getFileName()
                                    + " out of the way ("
                                    + Problems.reason(e)
                                    + ") — if Minecraft is running, close it and try again",
                            e);
                }
                // This entry is recorded only after the move succeeded, so rollBack restores
                // exactly the jars that left their place. LinkedHashMap keeps them in the order
                // they were moved.
                setAside.put(superseded, aside);
            }
            for (int i = 0; i < placements.size(); i++) {
                Path target = placements.get(i).target();
                // A file that appeared at the target since the earlier check is never overwritten.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException(
                            target.getFileName()
                                    + " appeared in the folder while "
                                    + published.displayName()
                                    + " was being installed");
                }
                // staged.get(i) belongs to placements.get(i) because both lists were filled in the
                // same order in the first loop.
                move(staged.get(i), target, false);
                // A target is recorded only once its move has succeeded, so rollBack deletes only
                // files this install put there.
                placed.add(target);
            }
            // The hook runs after every move and before the read-back. If it throws, the install
            // is rolled back.
            afterPlacement.run();
            verifyExactlyOneOfEach(modsDir, ownIds, published, placements.get(0).target());
        } catch (IOException | RuntimeException e) {
            List<String> notRestored = rollBack(placed, setAside);
            if (notRestored.isEmpty()) {
                throw new IOException(
                        published.displayName()
                                + " could not be placed into "
                                + modsDir
                                + ": "
                                + Problems.reason(e)
                                + ". The mods folder was put back exactly as it was.",
                        e);
            }
            throw new IOException(
                    published.displayName()
                            + " could not be placed into "
                            + modsDir
                            + ": "
                            + Problems.reason(e)
                            + ". Putting the "
                                + "folder back failed for "
                            + notRestored
                            + " — check that folder by hand before starting Minecraft.",
                    e);
        } finally {
            // This runs on success and on failure. A part that was moved into place no longer
            // exists under its staged name, so deleting it does nothing.
            for (Path part : staged) {
                deleteQuietly(part);
            }
        }

        // A set-aside jar whose path equals a target was replaced by a new jar with the same name.
        // It is listed as installed, not as removed. Paths are normalized so that a relative and
        // an absolute form of one path match.
        Set<Path> targets = new HashSet<>();
        for (Placement placement : placements) {
            targets.add(placement.target().toAbsolutePath().normalize());
        }
        List<String> removed = new ArrayList<>();
        List<String> leftovers = new ArrayList<>();
        for (Map.Entry<Path, Path> entry : setAside.entrySet()) {
            try {
                // The old jars are deleted only after the new ones are placed and verified. A
                // delete that fails leaves the install standing and only reports the file as a
                // leftover.
                Files.delete(entry.getValue());
            } catch (IOException e) {
                leftovers.add(String.valueOf(entry.getValue().getFileName()));
            }
            if (!targets.contains(entry.getKey().toAbsolutePath().normalize())) {
                removed.add(String.valueOf(entry.getKey().getFileName()));
            }
        }
        List<String> installed = new ArrayList<>();
        for (Placement placement : placements) {
            installed.add(String.valueOf(placement.target().getFileName()));
        }
        return new InstallResult(
                placements.get(0).target(),
                published.ownJar().version(),
                List.copyOf(installed),
                List.copyOf(removed),
                List.copyOf(kept),
                List.copyOf(leftovers));
    }

    /**
     * Re-reads the folder after the moves and requires exactly one jar declaring the product —
     * the one just installed — and exactly one jar per bundled dependency.
     */
    private static void verifyExactlyOneOfEach(
            Path modsDir, Set<String> ownIds, Manifest.BrandInfo published, Path ownTarget)
            throws IOException {
        List<BrandInstall.Found> own = BrandInstall.findAll(modsDir, ownIds);
        // The single product jar must be the file just placed, not merely some jar that declares
        // the id.
        if (own.size() != 1 || !isSameFile(own.get(0).jar(), ownTarget)) {
            throw new IOException(
                    "post-install verification failed: the folder holds "
                            + own.size()
                            + " jar(s) declaring a "
                            + published.displayName()
                            + " mod id, expected exactly 1 — the one just installed");
        }
        for (Manifest.BrandInfo.BundledJar dependency : published.dependencyJars()) {
            int copies = BrandInstall.findAll(modsDir, List.of(dependency.modId())).size();
            // A dependency that was kept counts as well. Each bundled mod id must end with exactly
            // one jar in the folder.
            if (copies != 1) {
                throw new IOException(
                        "post-install verification failed: the folder holds "
                                + copies
                                + " jar(s) declaring "
                                + dependency.modId()
                                + ", expected exactly 1 — Fabric refuses to load two jars"
                                + " declaring one mod id, and "
                                + published.displayName()
                                + " does not load without it");
            }
        }
    }

    /**
     * Puts the folder back as it was: placed jars are deleted and set-aside jars are moved home.
     * Returns the names that could not be put back (empty means everything is as it was), so the
     * caller can tell the player whether the folder is untouched or needs checking by hand.
     */
    private static List<String> rollBack(List<Path> placed, Map<Path, Path> setAside) {
        List<String> notRestored = new ArrayList<>();
        // Placed jars are deleted in reverse order of placement.
        for (int i = placed.size() - 1; i >= 0; i--) {
            try {
                Files.deleteIfExists(placed.get(i));
            } catch (IOException e) {
                notRestored.add(String.valueOf(placed.get(i).getFileName()));
            }
        }
        for (Map.Entry<Path, Path> entry : setAside.entrySet()) {
            try {
                // The placed jars were deleted first, so the original names are free again.
                // replaceExisting is false so that no other file is overwritten.
                move(entry.getValue(), entry.getKey(), false);
            } catch (IOException e) {
                notRestored.add(String.valueOf(entry.getKey().getFileName()));
            }
        }
        return notRestored;
    }

    private static Placement placementOf(
            Manifest.BrandInfo.BundledJar jar, Path work, Path modsDir) {
        // The target uses only the jar's file name inside modsDir. The path within the package
        // only locates the verified source.
        return new Placement(jar, work.resolve(jar.path()), modsDir.resolve(jar.fileName()));
    }

    private static List<Path> jarsOf(List<BrandInstall.Found> found) {
        List<Path> jars = new ArrayList<>();
        for (BrandInstall.Found f : found) {
            jars.add(f.jar());
        }
        return jars;
    }

    /**
     * Moves atomically where the file system allows it, and with a plain move where it refuses
     * {@code ATOMIC_MOVE}.
     */
    private static void move(Path source, Path target, boolean replaceExisting) throws IOException {
        try {
            if (replaceExisting) {
                Files.move(
                        source,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (AtomicMoveNotSupportedException e) {
            if (replaceExisting) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target);
            }
        }
    }

    private static boolean containsSameFile(List<Path> paths, Path path) {
        for (Path candidate : paths) {
            if (isSameFile(candidate, path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameFile(Path a, Path b) {
        try {
            // Files.isSameFile is tried only when both paths exist. Otherwise, or when it throws,
            // the normalized absolute paths are compared.
            if (Files.exists(a) && Files.exists(b)) {
                return Files.isSameFile(a, b);
            }
        } catch (IOException ignored) {
            // comparing paths lexically instead
        }
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // best effort
        }
    }

    private static void deleteTreeQuietly(Path root) {
        try {
            FileTrees.deleteTree(root);
        } catch (IOException ignored) {
            // best effort
        }
    }

    static final String CHERRY_TEMP_PREFIX = ".corvus-cherry-";

    static String tempPrefix(Manifest.BrandInfo published) {
        // The prefix starts with a dot, and staged and set-aside files in the mods folder carry
        // it.
        return ".corvus-" + published.block() + "-";
    }
}
