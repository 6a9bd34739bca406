/*
 * Tests the agent's self-update end to end and at the staging step. One test builds a real agent
 * jar from target/classes, publishes a newer copy in a manifest served over HTTPS by the server
 * WithWeb starts, and runs the older jar in its own JVM until it replaces itself, keeps a .bak and
 * relaunches. The other calls AgentSelfUpdate.stage directly with lambda downloaders to see which
 * packages it refuses. The helpers build the jar, wrap it in a versioned zip and derive the
 * manifest entry with its size and SHA-256.
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.agentsetup.AgentInstaller;
import net.sellabex.glimpse.core.agentsetup.AgentPackage;
import net.sellabex.glimpse.core.manifest.Manifest;

/**
 * A15: a newer agent published in the manifest's agent block is downloaded from the web-services
 * stand-in, staged, swapped in and relaunched; and what staging refuses.
 */
class SelfUpdateTest extends StandIns.WithWeb {
    /**
     * Bearer token written into the agent config and sent with the status request.
     */
    static final String TOKEN = "u".repeat(32);
    /** An agent jar declaring {@code version}: the compiled agent, or only its manifest. */
    static byte[] agentJar(String version, boolean withClasses) throws IOException {
        // Main-Class makes the jar runnable with java -jar; Implementation-Version is read back
        // later through AgentInstaller.versionOf.
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, AgentMain.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Relative path, so the tests must run from the folder where the build put the compiled
        // agent.
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(out, manifest);
             Stream<Path> files = withClasses ? Files.walk(classes) : Stream.empty()) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names need forward slashes, so Windows separators are replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
        return out.toByteArray();
    }

    static byte[] agentZip(String version, byte[] jar) throws IOException {
        // The package holds one jar at corvus-agent-<version>/corvus-agent-<version>.jar.
        return StandIns.zip("corvus-agent-" + version + "/corvus-agent-" + version + ".jar", jar);
    }

    static Manifest.AgentInfo info(String version, byte[] zip) throws Exception {
        // The size and hash come from the given zip, so downloading different bytes breaks the
        // match; the URL is never fetched, because the staging test's downloaders ignore it.
        return new Manifest.AgentInfo(version, "https://127.0.0.1/a.zip", "a.zip", zip.length, StandIns.sha256(zip));
    }

    @Test
    void aNewerPublishedAgentReplacesTheRunningOne(@TempDir Path dir) throws Exception {
        // The 1.0.1 package goes into the served folder, and the manifest announces it with its
        // real HTTPS address, size and hash.
        byte[] zip = agentZip("1.0.1", agentJar("1.0.1", true));
        Files.write(site.resolve("agent-1.0.1.zip"), zip);
        Files.writeString(site.resolve("manifest.json"), """
                {%s, "agent": {"latest": "1.0.1", "download_url": "%s", "file_name": "agent-1.0.1.zip",
                               "file_size": %d, "sha256": "%s"}}
                """.formatted(StandIns.PACK, web.https("/agent-1.0.1.zip"), zip.length, StandIns.sha256(zip)));
        StandIns.serverFolder(dir);
        // The running agent declares 1.0.0, older than the published 1.0.1.
        Path jar = Files.write(dir.resolve("corvus-agent.jar"), agentJar("1.0.0", true));
        int listen = StandIns.freePort();
        Files.writeString(dir.resolve("corvus-agent.json"), """
                {"mode": "managed", "serverDir": ".", "brands": ["cherry"], "manifestUrl": "%s", "serverCommand": %s,
                 "token": "%s", "listenPort": %d}
                """.formatted(web.http("/manifest.json"), Jsonify.write(StandIns.minecraftCommand()), TOKEN, listen));
        // The first agent trusts only the generated certificate and must exit 0 after handing over
        // to the relaunched copy.
        Process first = new ProcessBuilder(StandIns.java(), "-Djavax.net.ssl.trustStore=" + certs.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", jar.toString(), "--config", "corvus-agent.json")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("first.out").toFile()).start();
        try {
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue(), Files.readString(dir.resolve("first.out")));
            Path launchLog = dir.resolve(".corvus/logs/agent.launch.log");
            // After the logged update, the jar on disk declares 1.0.1 and the old jar is kept as
            // corvus-agent.jar.bak.
            StandIns.awaitLine(launchLog, "Corvus agent updated itself from 1.0.0 to 1.0.1", null);
            assertEquals(Optional.of("1.0.1"), AgentInstaller.versionOf(jar));
            assertEquals(Optional.of("1.0.0"), AgentInstaller.versionOf(dir.resolve("corvus-agent.jar.bak")));
            StandIns.awaitLine(launchLog, "Listening on", null);
            // The status API, called with the bearer token, must report agent 1.0.1, so the new
            // jar is the one serving.
            HttpResponse<String> status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + listen + "/api/v5/status"))
                    .header("Authorization", "Bearer " + TOKEN).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(status.body().contains("\"agent\":\"1.0.1\""), status.body());
        } finally {
            first.destroyForcibly();
            // The relaunched agent runs on its own; it and the server it started are ended here.
            List<ProcessHandle> relaunched = ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                    .map(c -> c.contains(jar.toString())).orElse(false)).toList();
            for (ProcessHandle agent : relaunched) {
                List<ProcessHandle> tree = agent.descendants().toList();
                agent.destroy();
                agent.onExit().get(30, TimeUnit.SECONDS);
                tree.forEach(ProcessHandle::destroyForcibly);
            }
        }
    }

    @Test
    void stagingRefusesWhatIsNotThePublishedNewerAgent(@TempDir Path dir) throws Exception {
        // A zip labelled 1.0.1 whose jar declares 1.0.0 is refused with an IOException and leaves
        // no staged file behind.
        byte[] older = agentZip("1.0.1", agentJar("1.0.0", false));
        IOException version = assertThrows(IOException.class, () -> AgentSelfUpdate.stage(dir, info("1.0.1", older),
                "1.0.0", (uri, target) -> Files.write(target, older)));
        assertTrue(version.getMessage().contains("declares version \"1.0.0\""), version.getMessage());
        assertFalse(Files.exists(dir.resolve("corvus-agent.next.jar")));
        byte[] good = agentZip("1.0.1", agentJar("1.0.1", false));
        // Downloaded bytes that differ from the manifest's size and hash raise
        // AgentPackageException.
        assertThrows(AgentPackage.AgentPackageException.class, () -> AgentSelfUpdate.stage(dir, info("1.0.1", older),
                "1.0.0", (uri, target) -> Files.write(target, good)));
        Downloader never = (uri, target) -> {
            throw new IOException("nothing is downloaded");
        };
        // A dev build, or an agent already at the published version, stages nothing; the throwing
        // downloader shows nothing is fetched.
        assertEquals(Optional.empty(), AgentSelfUpdate.stage(dir, info("1.0.1", good), "dev", never));
        assertEquals(Optional.empty(), AgentSelfUpdate.stage(dir, info("1.0.1", good), "1.0.1", never));
        // A matching package for an older agent is staged at corvus-agent.next.jar.
        assertEquals(Optional.of(dir.resolve("corvus-agent.next.jar")), AgentSelfUpdate.stage(dir,
                info("1.0.1", good), "1.0.0", (uri, target) -> Files.write(target, good)));
    }
}
