/*
 * Tests StatusPing.onlinePlayers against a loopback ServerSocket whose responder thread reads the
 * two length-prefixed packets a ping sends and answers with one status packet holding the given
 * JSON. readVarInt and writeVarInt implement the seven-bits-per-byte length prefix both sides use.
 * The same socket serves two pings in turn, a valid count and then a fractional one, and a third
 * ping after the socket closes checks the case where nothing listens.
 */
package net.sellabex.glimpse.core.agentsetup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** L12: the Server List Ping, against a loopback responder that answers from the test's own count. */
class StatusPingTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** Answers one ping on {@code socket} with {@code json}, and records the two packets it was sent. */
    private static Thread respond(ServerSocket socket, String json, List<byte[]> received) {
        Thread thread = new Thread(() -> {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                // Each packet is a VarInt length followed by that many bytes; the handshake
                // arrives first, then the status request.
                received.add(in.readNBytes(readVarInt(in)));
                received.add(in.readNBytes(readVarInt(in)));
                byte[] text = json.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Packet id 0, then the JSON as a VarInt-length string; the whole body is then
                // prefixed with its own VarInt length.
                body.write(0x00);
                writeVarInt(body, text.length);
                body.write(text);
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                writeVarInt(framed, body.size());
                body.writeTo(framed);
                framed.writeTo(client.getOutputStream());
            } catch (IOException ignored) {
                // the ping then reads nothing and says so
            }
        });
        thread.start();
        return thread;
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            // The low seven bits of each byte carry data, least significant group first, and a
            // clear high bit ends the number. Example: bytes 0xAC 0x02 give 0x2C plus 2 shifted
            // left by 7, which is 300.
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Writes seven bits per byte with the high bit set while more remain; the unsigned shift
        // lets a negative value finish too. Example: 300 writes 0xAC then 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    @Test
    void readsThePlayerCountTheServerAnnounces() throws Exception {
        int port;
        // Port 0 picks a free port; backlog 1 on loopback only, since one ping is served at a
        // time.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
            List<byte[]> received = new ArrayList<>();
            // The long description makes both lengths take two VarInt bytes.
            Thread responder = respond(socket,
                    "{\"description\": \"" + "x".repeat(200) + "\", \"players\": {\"max\": 20, \"online\": 3}}", received);
            assertEquals(Optional.of(3), StatusPing.onlinePlayers("127.0.0.1", port, TIMEOUT));
            responder.join(TIMEOUT.toMillis());
            byte[] handshake = received.get(0);
            // The handshake starts with packet id 0 and ends with the port as two big-endian bytes
            // and next state 1, which asks for status.
            assertEquals(0x00, handshake[0]);
            assertArrayEquals(new byte[] {(byte) (port >>> 8), (byte) port, 0x01},
                    Arrays.copyOfRange(handshake, handshake.length - 3, handshake.length));
            // The status request is the bare packet id 0 with no fields.
            assertArrayEquals(new byte[] {0x00}, received.get(1));

            responder = respond(socket, "{\"players\": {\"online\": 2.5}}", new ArrayList<>());
            // A non-integer online count gives empty rather than a rounded number.
            assertEquals(Optional.empty(), StatusPing.onlinePlayers("127.0.0.1", port, TIMEOUT));
            responder.join(TIMEOUT.toMillis());
        }
        // Nothing listens there any more.
        assertEquals(Optional.empty(), StatusPing.onlinePlayers("127.0.0.1", port, TIMEOUT));
    }
}
