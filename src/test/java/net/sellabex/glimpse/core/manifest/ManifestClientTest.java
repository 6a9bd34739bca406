package net.sellabex.glimpse.core.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** L1: fetching and validating the release manifest. */
public class ManifestClientTest {
    /** A manifest with the pack and one brand, as the tests of the agent serve it too. */
    public static final String MANIFEST = """
            {"pack": {"latest": "2.4.0", "download_url": "https://127.0.0.1/p.zip", "file_name": "p.zip",
                      "file_size": 10, "sha256": "%1$s"},
             "cherry": {"mod_id": "cherry", "latest": "1.5.0", "download_url": "https://127.0.0.1/c.zip",
                        "file_name": "cherry-1.5.0.zip", "file_size": 3, "sha256": "%1$s",
                        "jars": {"cherry": {"path": "mods/cherry-1.5.0.jar", "version": "1.5.0",
                                            "file_size": 2, "sha256": "%1$s"}}}}
            """.formatted("ab".repeat(32));

    private HttpServer server;

    /** Serves {@code body} with {@code status} at /m.json on loopback and returns its address. */
    URI serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/m.json");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    void readsAValidManifest() throws Exception {
        Manifest manifest = new ManifestClient().fetch(serve(200, MANIFEST));
        Manifest.BrandInfo cherry = manifest.brands().get(Brand.CHERRY);
        assertEquals("1.5.0", cherry.latest());
        assertEquals(3, cherry.fileSize());
        assertEquals("mods/cherry-1.5.0.jar", cherry.jars().get(0).path());
        assertEquals("2.4.0", manifest.pack().latest());
        assertNull(manifest.agent());
    }

    @Test
    void refusesBadJsonAFailedRecordAndAnErrorStatus() throws Exception {
        ManifestClient client = new ManifestClient();
        assertThrows(ManifestException.class, () -> client.fetch(serve(200, "{\"pack\": ")));
        stop();
        String fractional = MANIFEST.replace("\"file_size\": 3", "\"file_size\": 3.5");
        assertTrue(assertThrows(ManifestException.class, () -> client.fetch(serve(200, fractional)))
                .getMessage().contains("cherry.file_size"));
        stop();
        String badHash = MANIFEST.replace("\"sha256\": \"" + "ab".repeat(32) + "\"}}}}", "\"sha256\": \"xyz\"}}}}");
        assertThrows(ManifestException.class, () -> client.fetch(serve(200, badHash)));
        stop();
        assertTrue(assertThrows(ManifestException.class, () -> client.fetch(serve(404, "gone")))
                .getMessage().contains("404"));
    }
}
