package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
}
