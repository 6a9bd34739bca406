package net.sellabex.glimpse.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Where the stand-ins in stubs/ are, and how the agent's tests launch them. */
final class StandIns {
    static final Path STUBS = Path.of("stubs").toAbsolutePath();

    private StandIns() {
    }

    /** The running JVM's java, which is new enough for the single-file stand-ins. */
    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** A serverCommand that starts the Minecraft server stand-in from its source. */
    static List<String> minecraftCommand() {
        return List.of(java(), STUBS.resolve("minecraft-server/MinecraftServer.java").toString(), "nogui");
    }

    /** A server folder whose server.properties puts the stand-in on a free port; returns the port. */
    static int serverFolder(Path dir) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("server.properties"), "server-port=" + port + "\nlevel-name=world\n");
        return port;
    }

    /** A free loopback port, for stand-ins that take a fixed one. */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Makes the web-services stand-in's self-signed certificate in {@code dir} (make-cert.sh) and
     * makes this JVM's default TLS context trust it alone, as the trust store flags do for the
     * agent; returns the previous default, for the caller to put back.
     */
    static SSLContext trustNewCertificate(Path dir) throws Exception {
        Process make = new ProcessBuilder("sh", STUBS.resolve("web-services/make-cert.sh").toString(), dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("make-cert.log").toFile()).start();
        if (!make.waitFor(60, TimeUnit.SECONDS) || make.exitValue() != 0) {
            throw new IOException("make-cert.sh failed: " + Files.readString(dir.resolve("make-cert.log")));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(dir.resolve("truststore.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(context);
        return previous;
    }

    /**
     * A test class served by one web-services stand-in, whose certificate this JVM trusts while the
     * class runs; the whitelist secret is {@link #SECRET}.
     */
    abstract static class WithWeb {
        static final String SECRET = "whitelist-secret";
        @TempDir
        static Path certs;
        @TempDir
        static Path site;
        static SSLContext previous;
        static Web web;

        @BeforeAll
        static void serve() throws Exception {
            previous = trustNewCertificate(certs);
            web = new Web(site, certs, SECRET);
        }

        @AfterAll
        static void stop() throws Exception {
            web.close();
            SSLContext.setDefault(previous);
        }
    }

    /** The web-services stand-in serving a folder on two free loopback ports; close stops it. */
    static final class Web implements AutoCloseable {
        final Process process;
        final int http;
        final int https;

        /** Starts it on {@code root} with the certificate made in {@code certs} and a whitelist secret. */
        Web(Path root, Path certs, String secret) throws Exception {
            http = freePort();
            https = freePort();
            Path log = certs.resolve("web-" + http + ".log");
            process = new ProcessBuilder(java(), STUBS.resolve("web-services/WebServices.java").toString(),
                    "--root=" + root, "--http=" + http, "--https=" + https, "--secret=" + secret,
                    "--keystore=" + certs.resolve("server.p12"), "--storepass=changeit")
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            awaitLine(log, "stand-in serving", process);
        }

        String http(String path) {
            return "http://127.0.0.1:" + http + path;
        }

        String https(String path) {
            return "https://127.0.0.1:" + https + path;
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        }
    }

    /** Waits up to 30 s for {@code text} in a process's output file; fails early when it exits. */
    static String awaitLine(Path log, String text, Process process) throws Exception {
        for (int i = 0; i < 300; i++) {
            String seen = Files.exists(log) ? Files.readString(log) : "";
            if (seen.contains(text)) return seen;
            if (process != null && !process.isAlive()) break;
            Thread.sleep(100);
        }
        throw new IOException("no \"" + text + "\" in " + log + ":\n" + (Files.exists(log) ? Files.readString(log) : ""));
    }

    /** A mod jar whose fabric.mod.json declares this id and version. */
    static byte[] modJar(String id, String version) throws IOException {
        return zip("fabric.mod.json", ("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of entries given as name, bytes, name, bytes, ... */
    static byte[] zip(Object... nameThenBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
                zip.write((byte[]) nameThenBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The required pack block of a manifest; nothing here downloads it. */
    static final String PACK = "\"pack\": {\"latest\": \"1.0.0\", \"download_url\": \"https://127.0.0.1/p.zip\","
            + " \"file_name\": \"p.zip\", \"file_size\": 1, \"sha256\": \"" + "0".repeat(64) + "\"}";

    /** One entry of a brand block's jars: the jar at mods/<id>-<version>.jar with its size and hash. */
    static String jarEntry(String id, String version, byte[] jar) throws Exception {
        return "\"%s\": {\"path\": \"mods/%s-%s.jar\", \"version\": \"%s\", \"file_size\": %d, \"sha256\": \"%s\"}"
                .formatted(id, id, version, version, jar.length, sha256(jar));
    }

    /** A brand block publishing {@code pkg} at {@code url}, whose own mod id is the block's name. */
    static String brandBlock(String block, String version, String url, byte[] pkg, String... jarEntries)
            throws Exception {
        return "\"%s\": {\"mod_id\": \"%s\", \"latest\": \"%s\", \"download_url\": \"%s\", \"file_name\": \"%s\","
                .formatted(block, block, version, url, url.substring(url.lastIndexOf('/') + 1))
                + " \"file_size\": %d, \"sha256\": \"%s\", \"jars\": {%s}}"
                .formatted(pkg.length, sha256(pkg), String.join(", ", jarEntries));
    }

    /** start.sh or stop.sh of the Minecraft server stand-in, the external mode's commands. */
    static String script(String name) {
        return STUBS.resolve("minecraft-server").resolve(name).toString();
    }

    /** Runs start.sh or stop.sh in {@code dir} as the agent would, and waits for it. */
    static void runScript(Path dir, String name) throws Exception {
        new ProcessBuilder(script(name)).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(60, TimeUnit.SECONDS);
    }
}
