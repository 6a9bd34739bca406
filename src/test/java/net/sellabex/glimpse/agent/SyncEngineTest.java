/*
 * Exercises the sync engine against a manifest served over https: each test publishes a brand's
 * package, lays out a server folder holding an older jar, then checks the outcome, the resulting
 * mods folder and, where a FakeServer is used, the order of stop and start calls. Helpers build
 * the package and its manifest block (cherry), write manifest.json (publish), set up an
 * external-mode server folder (externalServer) and list the mods folder (mods). All tests share
 * the static site folder and web server inherited from StandIns.WithWeb, so each publish replaces
 * the manifest the next engine reads. The first two tests drive real server processes; the later
 * ones use FakeServer or call only plan().
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.agent.SyncEngine.Outcome;
import net.sellabex.glimpse.core.agentsetup.StatusPing;

/**
 * A3 (--once in external mode with the stand-ins' start.sh and stop.sh), A11 (the v5 update action with
 * auto-update off) and the sync's rules: a download that does not match, a package carrying another
 * brand's jar, and the roll back of a server that does not come back. The manifest comes from the
 * web-services stand-in over https (L1).
 */
class SyncEngineTest extends StandIns.WithWeb {
    /**
     * Bearer token for the managed-mode API; it is written into the config and sent in the
     * Authorization header, so both sides use the same 32 characters.
     */
    static final String TOKEN = "t".repeat(32);
    /** Cherry 1.6.0 with cloth-config, its package put on the stand-in; returns its manifest block. */
    static String cherry() throws Exception {
        // The package holds two jars under mods/, so a successful install must leave both in the
        // server's mods folder; brandBlock also gets the whole package bytes, and its block
        // carries the sha256 and file_size fields that the mismatch test rewrites.
        byte[] own = StandIns.modJar("cherry", "1.6.0");
        byte[] dependency = StandIns.modJar("cloth-config", "15.0.140");
        byte[] pkg = StandIns.zip("mods/cherry-1.6.0.jar", own, "mods/cloth-config-15.0.140.jar", dependency);
        // Written under the name the block's https URL points to, so the engine's download finds
        // it in the shared site folder.
        Files.write(site.resolve("cherry-1.6.0.zip"), pkg);
        return StandIns.brandBlock("cherry", "1.6.0", web.https("/cherry-1.6.0.zip"), pkg,
                StandIns.jarEntry("cherry", "1.6.0", own), StandIns.jarEntry("cloth-config", "15.0.140", dependency));
    }

    static void publish(String block) throws Exception {
        // Wraps StandIns.PACK and one brand block in braces; each call replaces the whole
        // manifest, so only the last published brand is visible.
        Files.writeString(site.resolve("manifest.json"), "{" + StandIns.PACK + ", " + block + "}");
    }

    /** A server folder running Cherry 1.5.0, with an external-mode config using the stand-in's scripts. */
    static Path externalServer(Path dir) throws Exception {
        StandIns.serverFolder(dir);
        // The installed 1.5.0 jar is the older version every sync here compares against the
        // published 1.6.0.
        Files.write(dir.resolve("mods/cherry-1.5.0.jar"), StandIns.modJar("cherry", "1.5.0"));
        // No mode key is given; the start and stop commands point at the scripts from
        // StandIns.script, which is the external setup the test names refer to, with timeouts in
        // seconds.
        return Files.writeString(dir.resolve("corvus-agent.json"), """
                {"serverDir": ".", "brands": ["cherry"], "manifestUrl": "%s", "listenPort": 0,
                 "startCommand": ["%s"], "stopCommand": ["%s"], "startTimeoutSeconds": 60, "stopTimeoutSeconds": 30}
                """.formatted(web.https("/manifest.json"), StandIns.script("start.sh"), StandIns.script("stop.sh")));
    }

    static List<String> mods(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("mods"))) {
            // Sorted so assertions can compare against a fixed list whatever order the directory
            // yields; try-with-resources closes the directory stream that Files.list holds open.
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void onceStopsInstallsAndStartsThenFindsNothingToDo(@TempDir Path dir) throws Exception {
        publish(cherry());
        Path config = externalServer(dir);
        // Read back from the config so the pings below hit the same status port the agent uses.
        int port = AgentConfig.load(config).effectiveStatusPort();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        try {
            StandIns.runScript(dir, "start.sh");
            // Polls up to 100 times, sleeping 200 ms after each silent one-second ping, and stops
            // early once the server reports players; if it never answers the loop just ends and
            // the assertions decide.
            for (int i = 0; i < 100 && StatusPing.onlinePlayers("127.0.0.1", port, Duration.ofSeconds(1)).isEmpty(); i++) {
                Thread.sleep(200);
            }
            // First --once run must exit 0 and print that the server was stopped and updated;
            // out::toString supplies the captured output as the failure message.
            assertEquals(0, AgentMain.execute(new String[] {"--config", config.toString(), "--once"}, print, print,
                    Clock.systemUTC()), out::toString);
            assertTrue(out.toString().contains("Stopping the server with")
                    && out.toString().contains("The server was updated."), out::toString);
            // The old 1.5.0 jar is gone and both jars from the package are in place.
            assertEquals(List.of("cherry-1.6.0.jar", "cloth-config-15.0.140.jar"), mods(dir));
            // The server must answer again after the update, within a three-second ping.
            assertTrue(StatusPing.onlinePlayers("127.0.0.1", port, Duration.ofSeconds(3)).isPresent());
            // Cleared so the second run's output is checked on its own.
            out.reset();
            // Second run with the manifest unchanged must find nothing to install.
            assertEquals(0, AgentMain.execute(new String[] {"--config", config.toString(), "--once"}, print, print,
                    Clock.systemUTC()));
            assertTrue(out.toString().contains("up to date"), out::toString);
        } finally {
            // Runs even when an assertion fails, so the server started above does not outlive the
            // test.
            StandIns.runScript(dir, "stop.sh");
        }
    }

    @Test
    void updateActionInstallsWithAutoUpdateOff(@TempDir Path dir) throws Exception {
        publish(cherry());
        StandIns.serverFolder(dir);
        Files.write(dir.resolve("mods/cherry-1.5.0.jar"), StandIns.modJar("cherry", "1.5.0"));
        // Picked up front because the test must know the API's URL to post the update action to
        // it.
        int listen = StandIns.freePort();
        Path file = Files.writeString(dir.resolve("corvus-agent.json"), """
                {"mode": "managed", "serverDir": ".", "brands": ["cherry"], "manifestUrl": "%s", "serverCommand": %s,
                 "token": "%s", "listenPort": %d, "autoUpdate": false}
                """.formatted(web.https("/manifest.json"), Jsonify.write(StandIns.minecraftCommand()), TOKEN, listen));
        AgentConfig config = AgentConfig.load(file);
        StringBuffer log = new StringBuffer();
        // StringBuffer is synchronized, which matters if the runtime appends from its own threads;
        // the log is only read as a failure message.
        AgentRuntime rt = new AgentRuntime(config, file, dir.resolve(".corvus"), Clock.systemUTC(),
                line -> log.append(line).append('\n'), InputStream.nullInputStream(), true, () -> { });
        // The API is given the runtime's runner, so the update action and the direct tryRunHere
        // below act on the same runner and its lastResult.
        AgentHttpServer api = new AgentHttpServer(config, rt.runner(), Clock.systemUTC(), line -> { }, rt);
        api.start();
        try {
            // With autoUpdate false the check stops at UPDATE_AVAILABLE without installing;
            // orElseThrow fails the test if no result comes back.
            assertEquals(Outcome.UPDATE_AVAILABLE, rt.runner().tryRunHere().orElseThrow().outcome());
            // POSTs the v5 update action with the bearer token; a 202 reply only accepts the work,
            // so the install finishes later, hence the poll.
            HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + listen + "/api/v5/actions/update"))
                    .header("Authorization", "Bearer " + TOKEN).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(202, reply.statusCode(), reply.body());
            // Polls up to 300 times 100 ms, about 30 s, until lastResult leaves UPDATE_AVAILABLE.
            for (int i = 0; i < 300 && rt.runner().lastResult().get().outcome() == Outcome.UPDATE_AVAILABLE; i++) {
                Thread.sleep(100);
            }
            assertEquals(Outcome.UPDATED, rt.runner().lastResult().get().outcome(), log::toString);
            assertEquals(List.of("cherry-1.6.0.jar", "cloth-config-15.0.140.jar"), mods(dir));
        } finally {
            // Stops the API before closing the runtime whose runner it holds.
            api.stop();
            rt.close();
        }
    }

    /** Answers the ping while up; after a start only when it {@code comesUp}. */
    static final class FakeServer implements ServerControl {
        /**
         * Records each stop and start in call order, which tests compare to sequences such as
         * stop, start, stop, start for a roll back.
         */
        final List<String> calls = new ArrayList<>();
        final boolean comesUp;
        /**
         * Starts up, so the engine sees an answering server before any stop.
         */
        boolean up = true;

        FakeServer(boolean comesUp) {
            this.comesUp = comesUp;
        }

        @Override
        public void stop() {
            calls.add("stop");
            up = false;
        }

        @Override
        public void start() {
            calls.add("start");
            // With comesUp false the server stays silent after every start, including the one
            // after a roll back.
            up = comesUp;
        }

        @Override
        public Optional<Integer> onlinePlayers() {
            // Zero players while up; an empty Optional is how the engine sees a server that does
            // not answer.
            return up ? Optional.of(0) : Optional.empty();
        }
    }

    /**
     * Each call lays out a fresh server folder under dir and builds an engine that reads the
     * current manifest; the last argument takes each pause and returns at once, so waits cost no
     * time.
     */
    static SyncEngine.Result sync(Path dir, ServerControl server) throws Exception {
        AgentConfig config = AgentConfig.load(externalServer(dir));
        return new SyncEngine(config, new ConfiguredManifestSource(config.manifestUrl()), new HttpDownloader(),
                server, Clock.systemUTC(), line -> { }, pause -> { }).run();
    }

    @Test
    void refusesADownloadThatDoesNotMatchTheManifest(@TempDir Path dir) throws Exception {
        String good = cherry();
        // Replaces the first sha256 value with 64 hex characters built from "ab", so the
        // downloaded package's hash cannot match.
        publish(good.replaceFirst("\"sha256\": \"\\w+\"", "\"sha256\": \"" + "ab".repeat(32) + "\""));
        FakeServer server = new FakeServer(true);
        // Separate folders a and b because sync writes a new externalServer layout each time.
        SyncEngine.Result hash = sync(dir.resolve("a"), server);
        assertEquals(Outcome.FAILED_NOTHING_CHANGED, hash.outcome());
        assertTrue(hash.sentence().contains("SHA-256"), hash.sentence());
        // Restores the real hash but publishes a size of 1 byte; the sentence must name the real
        // byte count and the published 1.
        publish(good.replaceFirst("\"file_size\": \\d+", "\"file_size\": 1"));
        SyncEngine.Result size = sync(dir.resolve("b"), server);
        assertEquals(Outcome.FAILED_NOTHING_CHANGED, size.outcome());
        assertTrue(size.sentence().contains("bytes, but the manifest publishes 1"), size.sentence());
        // Both checks fail before the server is stopped, so FakeServer saw no calls and folder b
        // still holds only the old jar.
        assertEquals(List.of(), server.calls, "the server is never touched");
        assertEquals(List.of("cherry-1.5.0.jar"), mods(dir.resolve("b")));
    }

    @Test
    void refusesAPackageCarryingAnotherBrandsJar(@TempDir Path dir) throws Exception {
        byte[] own = StandIns.modJar("cherry", "1.6.0");
        byte[] other = StandIns.modJar("ouka", "2.0.1");
        // The package carries a jar of the brand ouka next to cherry, while the config lists only
        // cherry.
        byte[] pkg = StandIns.zip("mods/cherry-1.6.0.jar", own, "mods/ouka-2.0.1.jar", other);
        Files.write(site.resolve("cherry-1.6.0.zip"), pkg);
        publish(StandIns.brandBlock("cherry", "1.6.0", web.https("/cherry-1.6.0.zip"), pkg,
                StandIns.jarEntry("cherry", "1.6.0", own), StandIns.jarEntry("ouka", "2.0.1", other)));
        FakeServer server = new FakeServer(true);
        SyncEngine.Result result = sync(dir, server);
        // This check fails after the server was stopped, so the outcome is FAILED_RESTORED: the
        // old jar is back and the server started once.
        assertEquals(Outcome.FAILED_RESTORED, result.outcome(), result.sentence());
        assertTrue(result.sentence().contains("belongs to another product"), result.sentence());
        assertEquals(List.of("cherry-1.5.0.jar"), mods(dir));
        assertEquals(List.of("stop", "start"), server.calls);
    }

    @Test
    void rollsBackWhenTheServerDoesNotComeBack(@TempDir Path dir) throws Exception {
        publish(cherry());
        // A server that never answers after a start: the engine installs, sees no answer, restores
        // 1.5.0 and starts again, giving two stop and start pairs.
        FakeServer server = new FakeServer(false);
        SyncEngine.Result result = sync(dir, server);
        assertEquals(Outcome.ROLLED_BACK, result.outcome(), result.sentence());
        assertEquals(List.of("cherry-1.5.0.jar"), mods(dir));
        assertEquals(List.of("stop", "start", "stop", "start"), server.calls);
    }

    @Test
    void aReleaseCandidateIsUpdatedToTheRelease(@TempDir Path dir) throws Exception {
        publish(cherry());
        AgentConfig config = AgentConfig.load(externalServer(dir));
        // Swaps the 1.5.0 jar for a 1.6.0-rc1 jar, so the plan must rank the release candidate
        // below the 1.6.0 release.
        Files.delete(dir.resolve("mods/cherry-1.5.0.jar"));
        Files.write(dir.resolve("mods/cherry-1.6.0-rc1.jar"), StandIns.modJar("cherry", "1.6.0-rc1"));
        // This constructor takes no pause argument, unlike the one in sync(); only plan() is
        // called, so no stop or start runs.
        SyncEngine engine = new SyncEngine(config, new ConfiguredManifestSource(config.manifestUrl()),
                new HttpDownloader(), new FakeServer(true), Clock.systemUTC(), line -> {});
        assertEquals(SyncEngine.Status.UPDATE, engine.plan().brands().get(0).status());
    }

    @Test
    void aRetiredBrandIsMovedOutOnlyFromItsRemoveAfterDate(@TempDir Path dir) throws Exception {
        byte[] jar = StandIns.modJar("ouka", "2.0.1");
        String block = StandIns.brandBlock("ouka", "2.0.1", web.https("/o.zip"), jar, StandIns.jarEntry("ouka", "2.0.1", jar));
        // Drops the block's closing brace and appends a retired object inside it, with a
        // retirement date and a later remove_after date.
        publish(block.substring(0, block.length() - 1) + ", \"retired\": {\"date\": \"2026-01-01\","
                + " \"remove_after\": \"2026-03-01\", \"notice_url\": \"https://127.0.0.1/n\"}}");
        StandIns.serverFolder(dir);
        Files.write(dir.resolve("mods/ouka-2.0.1.jar"), jar);
        // Start and stop commands are the shell's true, which exits at once with success; only
        // plan() is called on these engines.
        AgentConfig config = AgentConfig.load(Files.writeString(dir.resolve("corvus-agent.json"), """
                {"serverDir": ".", "brands": ["ouka"], "manifestUrl": "%s", "listenPort": 0,
                 "startCommand": ["true"], "stopCommand": ["true"]}""".formatted(web.https("/manifest.json"))));
        // Tries the day before remove_after and remove_after itself: the first must give
        // RETIRE_PENDING and the second RETIRE, so the remove_after day already counts.
        for (String day : List.of("2026-02-28", "2026-03-01")) {
            // Fixed at noon UTC, so the plan sees a day that cannot shift with the machine's zone.
            Clock clock = Clock.fixed(java.time.Instant.parse(day + "T12:00:00Z"), java.time.ZoneOffset.UTC);
            SyncEngine engine = new SyncEngine(config, new ConfiguredManifestSource(config.manifestUrl()),
                    new HttpDownloader(), new ProcessServerControl(config, line -> {}), clock, line -> {});
            assertEquals(day.endsWith("28") ? SyncEngine.Status.RETIRE_PENDING : SyncEngine.Status.RETIRE,
                    engine.plan().brands().get(0).status());
        }
    }
}
