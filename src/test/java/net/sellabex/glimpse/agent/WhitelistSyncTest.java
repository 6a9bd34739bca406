/*
 * Tests the whitelist sync against a web server whose queue is filled and read through admin
 * endpoints: queued names are fetched, valid ones are sent to the server console as whitelist add
 * commands, and each fetched name is acknowledged so it leaves the queue. The first test runs
 * through AgentRuntime with a real server process and checks whitelist.json; the others call
 * WhitelistSync.syncOnce directly with a list that collects console lines. Settings come from a
 * settings.json holding the sync URL and secret, and a wrong secret must fail with 401 without
 * sending or acknowledging anything.
 */
package net.sellabex.glimpse.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A14: the whitelist sync against the web-services stand-in's signed queue and the Minecraft server
 * stand-in's console, with its name rule and a signature the service refuses.
 */
class WhitelistSyncTest extends StandIns.WithWeb {

    /** Queues names through the stand-in's admin endpoint and answers what is still queued. */
    static String queue(String... names) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // Each name goes into the query string as given, so callers pass it already encoded, as
        // with %20.
        for (String name : names) {
            http.send(HttpRequest.newBuilder(URI.create(web.http("/admin/whitelist/add?name=" + name)))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        }
        // Returns the queue's body, which reads {"items":[]} when empty.
        return http.send(HttpRequest.newBuilder(URI.create(web.http("/admin/whitelist"))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static AgentSettings settings(Path dir, String secret) throws Exception {
        // The secret signs the sync's requests, so a wrong one is refused by the service.
        return AgentSettings.read(Files.writeString(dir.resolve("settings.json"),
                "{\"whitelistSyncUrl\": \"%s\", \"whitelistSyncSecret\": \"%s\"}".formatted(web.https("/"), secret)));
    }

    @Test
    void theRuntimeSendsQueuedNamesToTheConsoleAndAcknowledgesThem(@TempDir Path dir) throws Exception {
        StandIns.serverFolder(dir);
        Path file = Files.writeString(dir.resolve("corvus-agent.json"), """
                {"mode": "managed", "serverDir": ".", "brands": ["cherry"], "manifestUrl": "%s", "serverCommand": %s,
                 "whitelistSyncUrl": "%s", "whitelistSyncSecret": "%s"}
                """.formatted(web.http("/manifest.json"), Jsonify.write(StandIns.minecraftCommand()), web.https(""), SECRET));
        AgentRuntime rt = new AgentRuntime(AgentConfig.load(file), file, dir.resolve(".corvus"), Clock.systemUTC(),
                line -> { }, InputStream.nullInputStream(), true, () -> { });
        try {
            rt.control().start();
            // Waits up to 100 times 200 ms for the server to answer, since console commands need a
            // running server.
            for (int i = 0; i < 100 && rt.control().onlinePlayers().isEmpty(); i++) {
                Thread.sleep(200);
            }
            queue("Steve");
            // One tick fetches the queued name, sends it to the console and acknowledges it, so
            // the queue is empty afterwards.
            rt.whitelistTick();
            assertEquals(List.of("Steve"), rt.whitelistStatus().lastAdded(), rt.whitelistStatus().toString());
            assertEquals("{\"items\":[]}", queue().strip());
            Path whitelist = dir.resolve("whitelist.json");
            // The server applies the console command on its own schedule, so whitelist.json is
            // polled up to 50 times 100 ms.
            for (int i = 0; i < 50 && !(Files.exists(whitelist) && Files.readString(whitelist).contains("Steve")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(whitelist).contains("\"Steve\""), "the server took `whitelist add Steve`");
        } finally {
            rt.close();
        }
    }

    @Test
    void invalidNamesAreAcknowledgedButNeverSent(@TempDir Path dir) throws Exception {
        // The cases pin the length range at 3 to 16 characters and reject a hyphen and null.
        assertTrue(WhitelistSync.validName("abc") && WhitelistSync.validName("Sixteen_chars_16"));
        assertFalse(WhitelistSync.validName("ab") || WhitelistSync.validName("Seventeen_chars17")
                || WhitelistSync.validName("a-b") || WhitelistSync.validName(null));
        // Two of the three names fail validName; only the last reaches the console, yet all three
        // are acknowledged.
        queue("ab", "x%20y;op", "Alex_2");
        List<String> console = new ArrayList<>();
        WhitelistSync.Outcome outcome = new WhitelistSync(WhitelistSync.httpTransport(), Clock.systemUTC(),
                EventSink.none(), line -> { }).syncOnce(settings(dir, SECRET), console::add);
        assertTrue(outcome.ok(), outcome.error());
        assertEquals(List.of("whitelist add Alex_2"), console);
        assertEquals("{\"items\":[]}", queue().strip(), "invalid names leave the queue too");
    }

    @Test
    void aSignatureTheServiceRefusesIsReported(@TempDir Path dir) throws Exception {
        queue("Notch");
        List<String> console = new ArrayList<>();
        List<String> events = new ArrayList<>();
        Clock clock = Clock.systemUTC();
        WhitelistSync sync = new WhitelistSync(WhitelistSync.httpTransport(), clock,
                (kind, sentence, fields) -> events.add(kind), line -> { });
        WhitelistSync.Outcome outcome = sync.syncOnce(settings(dir, "not-the-secret"), console::add);
        assertFalse(outcome.ok());
        assertTrue(outcome.error().contains("401"), outcome.error());
        assertEquals(List.of("whitelist_failed"), events);
        assertEquals(List.of(), console);
        // due is false right after the failure, so the next attempt waits out a back-off.
        assertFalse(sync.due(clock.instant()), "a failure backs off");
        assertTrue(queue().contains("Notch"), "nothing was acknowledged");
        // With the right secret, the name still in the queue goes through.
        assertTrue(sync.syncOnce(settings(dir, SECRET), console::add).ok());
    }
}
