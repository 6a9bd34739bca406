/*
 * Exercises AgentInstaller on a temporary server folder that holds only a launch jar, feeding it
 * agent packages built in memory and saved as if downloaded. Each package is a zip with one folder
 * named for the version, holding a jar whose manifest carries that version plus a README;
 * published builds the matching AgentInfo from the zip's length and SHA-256, so verification
 * passes unless a test alters one side. Tests cover first install with start-script migration,
 * update while running and while stopped, a jar held by another process, staging a next jar, and
 * packages or folders that must be refused without leaving files behind.
 */
package net.sellabex.glimpse.core.agentsetup;

import static net.sellabex.glimpse.core.TestJars.names;
import static net.sellabex.glimpse.core.TestJars.save;
import static net.sellabex.glimpse.core.TestJars.sha256;
import static net.sellabex.glimpse.core.TestJars.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.manifest.Manifest.AgentInfo;

/** L11: installing, updating and staging the agent in a server folder, and migrating its start scripts. */
class AgentInstallerTest {
    @TempDir Path tmp;
    Path server;

    @BeforeEach
    void serverFolder() throws Exception {
        server = Files.createDirectories(tmp.resolve("server"));
        // One byte is enough: the last test shows a folder without this launch jar is refused as
        // not a server, and the generated config is expected to name it.
        Files.write(server.resolve("fabric-server-launch.jar"), new byte[1]);
    }

    /**
     * An empty jar whose manifest Implementation-Version is the given version; the tests expect
     * installedVersion and versionOf to report exactly that string, so the jar needs no classes.
     */
    private static byte[] agentJar(String version) throws Exception {
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing at once writes only the manifest entry.
        new JarOutputStream(out, manifest).close();
        return out.toByteArray();
    }

    private static byte[] agentZip(String version) throws Exception {
        String dir = "corvus-agent-" + version + "/";
        // The layout the installer is given: a top folder named for the version, holding the
        // versioned agent jar and README.md.
        return zip(dir + "corvus-agent-" + version + ".jar", agentJar(version), dir + "README.md", "readme".getBytes());
    }

    private static AgentInfo published(String version, byte[] zip) throws Exception {
        // Length and hash come from the exact bytes, so any change to the zip or to these fields
        // makes verification fail.
        return new AgentInfo(version, "https://127.0.0.1/agent.zip", "agent.zip", zip.length, sha256(zip));
    }

    @Test
    void installsTheAgentAndMigratesAGeneratedStartScript() throws Exception {
        // A start script as generated for an older versioned jar name; install is expected to
        // rewrite it to name the unversioned corvus-agent.jar.
        Files.writeString(server.resolve("start-with-corvus.sh"), AgentSetup.shText("corvus-agent-0.3.0.jar"));
        byte[] zip = agentZip("0.4.0");

        AgentInstaller.InstallResult result =
                AgentInstaller.install(server, save(tmp, zip), published("0.4.0", zip), new SecureRandom(), false);

        assertEquals(Optional.of("0.4.0"), AgentInstaller.installedVersion(server));
        // The package's README.md is installed beside the jar under a prefixed name.
        assertTrue(Files.isRegularFile(server.resolve("corvus-agent-README.md")));
        // Only setup files that did not exist are reported as written: the config and the bat
        // script; the sh script already existed, so it is migrated instead.
        assertEquals(List.of("corvus-agent.json", "start-with-corvus.bat"), result.setup().written());
        assertTrue(Files.readString(server.resolve("corvus-agent.json")).contains("fabric-server-launch.jar"));
        assertEquals(List.of("start-with-corvus.sh"), result.scriptsMigrated());
        assertEquals(AgentSetup.shText("corvus-agent.jar"), Files.readString(server.resolve("start-with-corvus.sh")));
    }

    @Test
    void updatesOnlyToANewerAgentAndLeavesAnEditedScriptAlone() throws Exception {
        String edited = AgentSetup.shText("corvus-agent-0.4.0.jar") + "# my change\n";
        Files.writeString(server.resolve("start-with-corvus.bat"), AgentSetup.batText("corvus-agent-0.4.0.jar"));
        Files.writeString(server.resolve("start-with-corvus.sh"), edited);
        byte[] zip = agentZip("0.5.0");
        AgentInfo info = published("0.5.0", zip);

        // While the server runs, scripts are only reported.
        Files.write(server.resolve("corvus-agent.jar"), agentJar("0.4.0"));
        // The three-argument overload is the running-server case: no script is migrated, and both
        // scripts naming the versioned jar are only reported.
        AgentInstaller.UpdateResult running = AgentInstaller.update(server, save(tmp, zip), info);
        assertEquals(List.of(), running.scriptsMigrated());
        assertEquals(List.of("start-with-corvus.bat", "start-with-corvus.sh"), running.scriptsToEdit());

        Files.write(server.resolve("corvus-agent.jar"), agentJar("0.4.0"));
        // With false the generated bat is rewritten; the sh no longer matches generated text
        // because of its added line, so it is reported in scriptsToEdit and left byte for byte.
        AgentInstaller.UpdateResult stopped = AgentInstaller.update(server, save(tmp, zip), info, false);
        assertEquals("0.4.0", stopped.previousVersion());
        assertEquals(Optional.of("0.5.0"), AgentInstaller.installedVersion(server));
        assertEquals(List.of("start-with-corvus.bat"), stopped.scriptsMigrated());
        assertEquals(List.of("start-with-corvus.sh"), stopped.scriptsToEdit());
        assertEquals(edited, Files.readString(server.resolve("start-with-corvus.sh")));

        // 0.5.0 is now installed, so updating to that same version is refused.
        assertThrows(AgentInstaller.AgentInstallException.class, () -> AgentInstaller.update(server, save(tmp, zip), info));
    }

    @Test
    void aJarHeldByTheServerIsLeftAsItWas() throws Exception {
        Files.write(server.resolve("corvus-agent.jar"), agentJar("0.4.0"));
        byte[] zip = agentZip("0.5.0");
        // The mover lambda fails as a rename does when another process holds the file; the update
        // must throw FileInUseException and leave only the original two files.
        assertThrows(AgentInstaller.FileInUseException.class, () -> AgentInstaller.update(server, save(tmp, zip),
                published("0.5.0", zip), (from, to) -> { throw new java.nio.file.FileSystemException("held"); }));
        assertEquals(Optional.of("0.4.0"), AgentInstaller.installedVersion(server));
        assertEquals(List.of("corvus-agent.jar", "fabric-server-launch.jar"), names(server));
    }

    @Test
    void aStagedAgentIsAppliedOnlyWhenNewer() throws Exception {
        Files.write(server.resolve("corvus-agent.jar"), agentJar("0.4.0"));
        byte[] newer = agentZip("0.5.0");
        // stageNext puts the verified jar aside instead of replacing the installed one.
        AgentInstaller.stageNext(server, save(tmp, newer), published("0.5.0", newer));

        // Applying a newer staged jar returns its version, installs it, and keeps the replaced
        // 0.4.0 jar under BAK_JAR_NAME.
        assertEquals(Optional.of("0.5.0"), AgentInstaller.applyStaged(server));
        assertEquals(Optional.of("0.5.0"), AgentInstaller.installedVersion(server));
        assertEquals(Optional.of("0.4.0"), AgentInstaller.versionOf(server.resolve(AgentInstaller.BAK_JAR_NAME)));

        byte[] older = agentZip("0.4.0");
        AgentInstaller.stageNext(server, save(tmp, older), published("0.4.0", older));
        // An older staged jar is not applied: the result is empty, the staged file is deleted and
        // 0.5.0 stays installed.
        assertEquals(Optional.empty(), AgentInstaller.applyStaged(server));
        assertFalse(Files.exists(server.resolve(AgentInstaller.NEXT_JAR_NAME)));
        assertEquals(Optional.of("0.5.0"), AgentInstaller.installedVersion(server));
    }

    @Test
    void refusesAPackageThatDoesNotVerifyAndAFolderThatIsNotAServer() throws Exception {
        byte[] zip = agentZip("0.4.0");
        byte[] tampered = zip.clone();
        // Flipping one bit at offset 40 changes the bytes but not their length, so only the hash
        // can catch it.
        tampered[40] ^= 1;
        // An entry path that climbs out of the package folder; published computes the correct hash
        // for it, so the refusal must come from the path itself.
        byte[] unsafe = zip("corvus-agent-0.4.0/../../evil", new byte[1], "corvus-agent-0.4.0/corvus-agent-0.4.0.jar",
                agentJar("0.4.0"), "corvus-agent-0.4.0/README.md", new byte[1]);
        SecureRandom random = new SecureRandom();
        // Four refusals: altered bytes, a listed size one too large, an escaping entry, and a
        // package whose contents are 0.4.0 while 0.4.1 is published. After each, the server folder
        // must still hold only the launch jar.
        for (var refused : List.of(
                new Object[] {tampered, published("0.4.0", zip)},
                new Object[] {zip, new AgentInfo("0.4.0", "https://127.0.0.1/a.zip", "a.zip", zip.length + 1, sha256(zip))},
                new Object[] {unsafe, published("0.4.0", unsafe)},
                new Object[] {zip, published("0.4.1", zip)})) {
            assertThrows(AgentPackage.AgentPackageException.class, () -> AgentInstaller.install(
                    server, save(tmp, (byte[]) refused[0]), (AgentInfo) refused[1], random, false));
            assertEquals(List.of("fabric-server-launch.jar"), names(server));
        }
        // A folder without the launch jar is not a server, and install must create nothing in it.
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        assertThrows(AgentInstaller.AgentInstallException.class,
                () -> AgentInstaller.install(empty, save(tmp, zip), published("0.4.0", zip), random, false));
        assertEquals(List.of(), names(empty));
    }
}
