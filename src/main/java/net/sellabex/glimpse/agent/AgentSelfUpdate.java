package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.sellabex.glimpse.core.agentsetup.AgentInstaller;
import net.sellabex.glimpse.core.agentsetup.AgentPackage;
import net.sellabex.glimpse.core.manifest.Manifest;
import net.sellabex.glimpse.core.version.VersionComparator;

/**
 * The agent updates itself by swapping its own jar and leaving the rest to a new process.
 *
 * <p>It downloads the build it needs into the staging file `corvus-agent.next.jar`, then backs up the running jar and
 * moves the staged file on top of it.
 *
 * <p>The new process waits for the old one to exit, backs up the target jar and copies itself onto it.
 *
 * <p>On Windows the running jar is not rewritten; the staged file is used as it is.
 */
final class AgentSelfUpdate {

    /** Flag given to the new process, followed by a value; removed from the arguments when relaunching. */
    static final String FLAG_HANDOFF = "--handoff-from";
    /** Flag given to the new process after a self-update, followed by a value; removed when relaunching. */
    static final String FLAG_AFTER = "--after-self-update";

    private AgentSelfUpdate() {
    }

    /**
     * The jar this agent is running from, or empty when it is not run from a jar, as from an IDE.
     */
    static Optional<Path> runningJar() {
        try {
            // A null code source means no jar location can be known, so the answer is empty rather
            // than a guess.
            final var source = AgentMain.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return Optional.empty();
            }
            // Going through the URI decodes escaped characters such as spaces. A location that is
            // not a file URI throws a RuntimeException, which the catch turns into empty.
            final var location = Path.of(source.getLocation().toURI());
            // A classes directory, as when run from an IDE, is not a regular file and so yields
            // empty.
            return Files.isRegularFile(location) && location.getFileName().toString().endsWith(".jar")
                ? Optional.of(location.toAbsolutePath())
                : Optional.empty();
        } catch (final URISyntaxException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Whether the manifest carries an agent release strictly newer than the one running. A missing block, a running
     * `dev` build and an equal version all answer no.
     */
    static boolean wanted(final String runningVersion, final Manifest.AgentInfo agent) {
        // A `dev` build never self-updates, even when the manifest offers a release.
        return agent != null && runningVersion != null && !runningVersion.equals("dev")
            && VersionComparator.isNewer(agent.latest(), runningVersion);
    }

    /**
     * Stages the newer agent jar and returns its path, or empty when there is nothing to do.
     *
     * <p>The download happens only when the staging file does not already carry the wanted version, so a retry reuses
     * it. The staging file is read back and its declared version checked; a staged file with the wrong version is
     * deleted.
     */
    static Optional<Path> stage(
        final Path serverDir,
        final Manifest.AgentInfo agent,
        final String runningVersion,
        final Downloader downloader
    ) throws IOException, AgentPackage.AgentPackageException {
        if (!wanted(runningVersion, agent)) {
            return Optional.empty();
        }
        final var next = serverDir.resolve("corvus-agent.next.jar");
        // A staging file that already declares the latest version is reused. A missing or
        // unreadable one gives null, which never equals, so the download runs.
        if (!agent.latest().equals(AgentInstaller.versionOf(next).orElse(null)))
        {
            final var staging = Files.createDirectories(serverDir.resolve(".corvus-staging"));
            final var zip = staging.resolve("agent-" + agent.latest() + ".zip");
            try {
                downloader.download(URI.create(agent.downloadUrl()), zip);
                AgentInstaller.stageNext(serverDir, zip, agent);
            } finally {
                // The zip is removed whether staging succeeded or threw, so failed attempts leave
                // no archives behind.
                Files.deleteIfExists(zip);
            }
        }
        // This trusts the version the staged jar declares, not the manifest. A jar with no
        // readable version fails the equality below.
        final var staged = AgentInstaller.versionOf(next).orElse("");
        // A staged jar that is not the advertised version, or not newer than the running one, is
        // deleted so the next attempt downloads again.
        if (!staged.equals(agent.latest()) || !VersionComparator.isNewer(staged, runningVersion)) {
            Files.deleteIfExists(next);
            throw new IOException(
                "the downloaded agent declares version \"" + staged + "\", not " + agent.latest());
        }
        return Optional.of(next);
    }

    /**
     * Backs up {@code runningJar} and moves {@code next} over it, returning the file a new agent should be started
     * from.
     *
     * <p>If the move fails the staged file is returned where it stands.
     *
     * <p>On Windows nothing is rewritten and the staged file is returned unchanged.
     */
    static Path swap(final Path runningJar, final Path next, final boolean windows) throws IOException {
        if (windows) {
            return next;
        }
        // The backup is a copy taken before the move. If it fails, the IOException escapes before
        // the running jar is touched.
        Files.copy(runningJar, bakOf(runningJar), StandardCopyOption.REPLACE_EXISTING);
        try {
            try {
                // An atomic replace is tried first; filesystems that cannot do one fall back to a
                // plain replace.
                Files.move(next, runningJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                Files.move(next, runningJar, StandardCopyOption.REPLACE_EXISTING);
            }
            return runningJar;
        } catch (final IOException e) {
            // A failed move still leaves a usable agent: the new process starts from the staged
            // file, and the backup written above stays in place.
            return next;
        }
    }

    /** The jar's previous version, kept beside it so it can be restored by hand. */
    static Path bakOf(final Path jar) {
        // For example, `agent.jar` becomes `agent.jar.bak` in the same directory.
        return jar.resolveSibling(jar.getFileName() + ".bak");
    }

    /**
     * Runs inside the new process: waits for the parent to exit, backs up {@code target} and copies {@code self} onto
     * it.
     *
     * <p>The copy is tried up to ten times, a second apart; if it never succeeds the agent keeps running from
     * {@code self}.
     */
    static void finishHandoff(final long parentPid, final Path self, final Path target, final Consumer<String> log) {
        // A parent that has already exited has no handle, so there is nothing to wait for. A wait
        // that times out after 60 seconds or fails is ignored, and the copy is attempted anyway.
        ProcessHandle.of(parentPid).ifPresent(parent -> {
            try {
                parent.onExit().get(60, TimeUnit.SECONDS);
            } catch (final Exception ignored) {
            }
        });
        // Ten attempts a second apart give the old process roughly ten more seconds to release the
        // target.
        for (var attempt = 0; attempt < 10; attempt++) {
            try {
                // The target is backed up only when it exists; a first install has nothing to
                // keep.
                if (Files.isRegularFile(target)) {
                    Files.copy(target, bakOf(target), StandardCopyOption.REPLACE_EXISTING);
                }
                // This copies rather than moves, because this process is still running from
                // `self`.
                Files.copy(self, target, StandardCopyOption.REPLACE_EXISTING);
                log.accept("The new agent is now " + target.getFileName()
                    + "; the previous one is " + bakOf(target).getFileName() + ".");
                return;
            } catch (final IOException e) {
                try {
                    Thread.sleep(1_000L);
                } catch (final InterruptedException interrupted) {
                    // The interrupt status is restored and the loop stops without logging an
                    // outcome.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        log.accept("The new agent could not be copied onto " + target.getFileName()
            + "; it runs from " + self.getFileName()
            + " this time and is tried again at the next update.");
    }

    /**
     * The command that relaunches the agent on the given jar: the java binary, the jvm options, `-jar` and the jar,
     * then the original arguments minus the two hand-off flags and their values, then the extra arguments.
     */
    static List<String> command(
        final String javaPath,
        final List<String> jvmArgs,
        final Path jar,
        final String[] originalArgs,
        final List<String> handoffArgs
    ) {
        final var command = new ArrayList<String>();
        command.add(javaPath);
        command.addAll(jvmArgs);
        command.add("-jar");
        command.add(jar.toString());
        // Each hand-off flag is dropped together with the value after it, so repeated relaunches
        // do not pile up stale flags. A flag given last just ends the loop.
        for (var i = 0; i < originalArgs.length; i++) {
            final var arg = originalArgs[i];
            if (arg.equals(FLAG_HANDOFF) || arg.equals(FLAG_AFTER)) {
                i++;
                continue;
            }
            command.add(arg);
        }
        // The new hand-off flags go last, after the filtered original arguments.
        command.addAll(handoffArgs);
        return command;
    }

    /** The `java` binary running this process; `java` when the platform will not say. */
    static String javaCommand() {
        // The platform may not report the executable, in which case `java` is resolved through the
        // PATH.
        return ProcessHandle.current().info().command().orElse("java");
    }

    /** This process's jvm options, or none where they cannot be read. */
    static List<String> jvmArgs() {
        try {
            // These are the options given to this JVM, such as heap sizes, so the relaunched agent
            // runs with the same ones.
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (final RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /** Records the outcome of a self-update as an event. */
    static void record(final EventSink events, final boolean success, final String version, final String reason) {
        if (success) {
            events.record(
                "agent_self_updated",
                "Corvus Agent updated itself to " + version + ".",
                Map.of("version", version)
            );
            return;
        }
        events.record(
            "agent_self_update_failed",
            "Corvus Agent could not update itself: " + reason,
            Map.of("version", version == null ? "" : version, "reason", reason)
        );
    }
}
