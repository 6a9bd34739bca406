/*
 * STAND-IN for the Minecraft server, used for trying and testing the Corvus agent on machines
 * that have no game server. It is NOT the real game server: nobody can join it, and its world
 * files are plain text it writes itself. It does only what the agent relies on:
 *   - reads server.properties (server-port, server-ip, level-name, difficulty, motd, max-players)
 *     in its working directory and writes a default one when there is none;
 *   - creates <level-name>, <level-name>_nether and <level-name>_the_end (level.dat, region/ file,
 *     session.lock) and rewrites them on every save;
 *   - answers the Server List Ping on server-port with the players it has online;
 *   - takes console commands on stdin: stop, save-off, save-all [flush], save-on,
 *     whitelist add|remove|list, difficulty <d>, xhard on|off|pro, xhard strength|spawn <id>,
 *     list, say <text>, help; anything else is "Unknown or incomplete command";
 *   - tester controls, polled every 250 ms in the working directory:
 *       players.txt  one player name a line; names that appear "join", names removed "leave";
 *       crash-now    is deleted, then the server prints an error and exits with code 1.
 *
 * Run it (Java 17 or later, JDK only; unknown arguments such as nogui are ignored):
 *   cd <server folder> && java /work/main/stubs/minecraft-server/MinecraftServer.java nogui
 * As the agent's serverCommand:
 *   ["/usr/lib/jvm/temurin-25-jdk-amd64/bin/java", "/work/main/stubs/minecraft-server/MinecraftServer.java", "nogui"]
 * or build a server.jar into the server folder (build-jar.sh beside this file) so that the
 * command `java -Xmx4G -jar server.jar nogui` guessed by `--init` starts it.
 * It ends on "stop" (exit 0), SIGTERM (saves, then exits) or crash-now (exit 1), not when stdin
 * closes, so a server whose agent died keeps running as a foreign one would.
 */

import java.io.*;
import java.net.*;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

/**
 * A single-file stand-in for a dedicated Minecraft server: the Server List Ping, the console
 * commands the agent sends, a world folder on disk and players a tester brings on and off.
 * All state lives in this object; the console, the ping and the tester poll share it under
 * its monitor.
 */
public final class MinecraftServer {
    static final String VERSION = "1.21.1";
    static final int PROTOCOL = 767;
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard");
    static final List<String> STRENGTHS = List.of("low", "medium", "hard", "xhard", "pro", "max",
            "ultra", "ultrafast", "ultracore", "ultimate");
    static final List<String> SPAWN_RATES = List.of("low", "medium", "high", "xhigh", "max",
            "ultra", "ultrafast", "ultracore", "ultimate");
    static final long AUTOSAVE_MILLIS = 60_000;
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    final Path dir = Path.of("").toAbsolutePath();
    final Properties props = new Properties();
    final Set<String> online = new LinkedHashSet<>();
    final Map<String, String> whitelist = new LinkedHashMap<>(); // name -> uuid
    String level;
    boolean autosave = true;
    int saves;
    boolean xhardOn;
    String xhardLevel = "xhard", strength = "xhard", spawn = "medium";
    ServerSocket socket;
    FileChannel sessionLock;
    volatile boolean stopped;

    public static void main(String[] args) throws Exception {
        new MinecraftServer().run(); // args such as nogui or -Xmx mean nothing to a stand-in
    }

    void run() throws Exception {
        long began = System.nanoTime();
        log("INFO", "Corvus stand-in server starting (answers as Minecraft " + VERSION + "; not the real server)");
        loadProperties();
        level = props.getProperty("level-name", "world").trim();
        int port = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        String ip = props.getProperty("server-ip", "").trim();
        readWhitelist();
        log("INFO", "Loading the world \"" + level + "\"");
        synchronized (this) {
            // The lock is taken as a real server does, so a backup must cope with a held session.lock.
            Path lockFile = Files.createDirectories(dir.resolve(level)).resolve("session.lock");
            sessionLock = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            sessionLock.write(java.nio.ByteBuffer.wrap(("stand-in pid " + ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8)));
            sessionLock.lock();
            if (!Files.exists(dir.resolve(level).resolve("level.dat"))) {
                save();
            }
        }
        log("INFO", "Listening for the status ping on " + (ip.isEmpty() ? "*" : ip) + ":" + port);
        try {
            socket = new ServerSocket();
            socket.bind(ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
        } catch (IOException e) {
            log("ERROR", "Cannot listen on port " + port + " (" + e.getMessage() + "); does another server run there?");
            System.exit(1);
        }
        daemon("Server Ping", this::acceptPings);
        daemon("Tester Poll", this::pollTesterFiles);
        // A stop by signal (the agent's kill after a stop timeout) still saves, as a server does.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        log("INFO", String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
                (System.nanoTime() - began) / 1e9));
        // The agent writes the pipe in the platform's native encoding, so it is read in that one.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in,
                java.nio.charset.Charset.forName(System.getProperty("native.encoding", "UTF-8"))));
        for (String line; (line = console.readLine()) != null; ) {
            command(line.trim());
        }
        // A closed console does not end a server; only stop, a signal or crash-now does.
        log("INFO", "The console input closed; the server keeps running.");
        Thread.currentThread().join();
    }

    /** One console line, handled as the agent and a person at the console would type it. */
    synchronized void command(String line) throws IOException {
        if (line.startsWith("/")) line = line.substring(1); // typed as in game; the console takes both
        String[] w = line.split("\\s+");
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "" -> { }
            case "stop" -> { stop(); System.exit(0); }
            case "save-off" -> { autosave = false; log("INFO", "Automatic saving is now disabled"); }
            case "save-on" -> { autosave = true; log("INFO", "Automatic saving is now enabled"); }
            case "save-all" -> {
                log("INFO", "Saving the world");
                save();
                log("INFO", "Saved the game");
            }
            case "list" -> log("INFO", "Players online (" + online.size() + " of max " + maxPlayers() + "): "
                    + String.join(", ", online));
            case "say" -> log("INFO", "[Server] " + line.substring(3).trim());
            case "help" -> log("INFO", "Commands: stop, save-off, save-all [flush], save-on, whitelist add|remove|list,"
                    + " difficulty <d>, xhard on|off|pro|strength <id>|spawn <id>, list, say <text>");
            case "whitelist" -> whitelistCommand(arg, w.length > 2 ? w[2] : "");
            case "difficulty" -> difficulty(arg);
            case "xhard" -> xhard(arg, w.length > 2 ? w[2] : "");
            default -> unknown(line);
        }
    }

    void whitelistCommand(String action, String name) throws IOException {
        if (action.equals("list")) {
            log("INFO", whitelist.isEmpty() ? "The whitelist is empty"
                    : "Whitelist (" + whitelist.size() + "): " + String.join(", ", whitelist.keySet()));
        } else if (action.equals("add") && NAME.matcher(name).matches()) {
            if (whitelist.putIfAbsent(name, offlineUuid(name)) != null) {
                log("INFO", name + " is already on the whitelist");
                return;
            }
            writeWhitelist();
            log("INFO", "Added " + name + " to the whitelist");
        } else if (action.equals("remove") && NAME.matcher(name).matches()) {
            if (whitelist.remove(name) == null) {
                log("INFO", name + " is not on the whitelist");
                return;
            }
            writeWhitelist();
            log("INFO", "Removed " + name + " from the whitelist");
        } else {
            unknown("whitelist " + action + " " + name);
        }
    }

    void difficulty(String d) throws IOException {
        if (!DIFFICULTIES.contains(d)) {
            unknown("difficulty " + d);
        } else if (d.equals(props.getProperty("difficulty", "easy").trim())) {
            log("INFO", "The difficulty is already " + d);
        } else {
            props.setProperty("difficulty", d);
            setProperty("difficulty", d);
            log("INFO", "The difficulty has been set to " + d);
        }
    }

    /** X-Hard's commands; the stand-in acts as if the mod were installed and keeps its state in memory. */
    void xhard(String sub, String id) {
        switch (sub) {
            case "on" -> { xhardOn = true; xhardLevel = "xhard"; }
            case "pro" -> { xhardOn = true; xhardLevel = "pro"; }
            case "off" -> xhardOn = false;
            case "strength" -> {
                if (!STRENGTHS.contains(id)) { unknown("xhard strength " + id); return; }
                strength = id;
            }
            case "spawn" -> {
                if (!SPAWN_RATES.contains(id)) { unknown("xhard spawn " + id); return; }
                spawn = id;
            }
            case "" -> { }
            default -> { unknown("xhard " + sub); return; }
        }
        log("INFO", "[X-Hard] " + (xhardOn ? "on, level " + xhardLevel : "off")
                + "; strength " + strength + ", spawn rate " + spawn);
    }

    void unknown(String line) {
        log("INFO", "Unknown or incomplete command: " + line.trim());
    }

    /** Writes every dimension; the content changes on each save so a backup can tell saves apart. */
    synchronized void save() throws IOException {
        saves++;
        String stamp = "saved=" + java.time.Instant.now() + "\nsaves=" + saves + "\nplayers=" + String.join(",", online) + "\n";
        for (String name : List.of(level, level + "_nether", level + "_the_end")) {
            Path world = Files.createDirectories(dir.resolve(name).resolve("region"));
            Files.writeString(world.getParent().resolve("level.dat"), "stand-in level.dat\nlevel-name=" + level
                    + "\ndimension=" + name + "\ndifficulty=" + props.getProperty("difficulty", "easy") + "\n" + stamp);
            Files.writeString(world.resolve("r.0.0.mca"), "stand-in region file of " + name + "\n" + stamp);
        }
    }

    /** Saves and lets go of the world once, whether asked by "stop" or by a signal. */
    void stop() {
        // Checked before the monitor: "stop" calls System.exit while holding it, and the shutdown
        // hook that runs then must not wait for it.
        if (stopped) return;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            log("INFO", "Stopping the server");
            online.forEach(p -> log("INFO", p + " left the game"));
            online.clear();
            try {
                log("INFO", "Saving the world before stopping");
                save();
                sessionLock.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                log("ERROR", "Could not save the world: " + e);
            }
        }
        System.out.flush();
    }

    // --- Server List Ping --------------------------------------------------------------------

    void acceptPings() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon("Ping Client", () -> answerPing(client));
            } catch (IOException e) {
                return; // the socket was closed by stop
            }
        }
    }

    /** Handshake, status request and the optional ping; a login attempt is turned away politely. */
    void answerPing(Socket client) {
        try (client) {
            client.setSoTimeout(5_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            DataInputStream handshake = packet(in);
            if (readVarInt(handshake) != 0x00) return;
            readVarInt(handshake); // the client's protocol, any is fine
            handshake.skipBytes(readVarInt(handshake) + 2); // host and port are not needed
            int next = readVarInt(handshake);
            if (next == 2) { // a login: answer with a disconnect, since nobody can play here
                out.write(frame(0x00, string("{\"text\":\"This is a Corvus stand-in server; it cannot be joined.\"}")));
                return;
            }
            if (next != 1 || readVarInt(packet(in)) != 0x00) return;
            out.write(frame(0x00, string(statusJson())));
            out.flush();
            DataInputStream ping = packet(in); // many clients stop here, and that is fine
            if (readVarInt(ping) == 0x01) {
                out.write(frame(0x01, ping.readNBytes(8)));
            }
        } catch (IOException e) {
            // a client that went away or spoke nonsense; the next one is served as usual
        }
    }

    synchronized String statusJson() {
        StringBuilder sample = new StringBuilder();
        for (String p : online) {
            sample.append(sample.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(p).append("\",\"id\":\"").append(offlineUuid(p)).append("\"}");
        }
        return "{\"version\":{\"name\":\"" + VERSION + "\",\"protocol\":" + PROTOCOL + "},\"players\":{\"max\":"
                + maxPlayers() + ",\"online\":" + online.size() + ",\"sample\":[" + sample + "]},"
                + "\"description\":{\"text\":\"" + json(props.getProperty("motd", "A Corvus stand-in server")) + "\"}}";
    }

    static DataInputStream packet(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        if (length <= 0 || length > 32_767) throw new IOException("bad packet length " + length);
        return new DataInputStream(new ByteArrayInputStream(in.readNBytes(length)));
    }

    static byte[] frame(int id, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, id);
        body.writeBytes(data);
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, body.size());
        framed.writeBytes(body.toByteArray());
        return framed.toByteArray();
    }

    static byte[] string(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarInt(out, utf8.length);
        out.writeBytes(utf8);
        return out.toByteArray();
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte(); // throws EOFException at the end
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    // --- Tester controls and autosave --------------------------------------------------------

    void pollTesterFiles() {
        long lastSave = System.currentTimeMillis();
        while (!stopped) {
            try {
                Thread.sleep(250);
                if (Files.deleteIfExists(dir.resolve("crash-now"))) {
                    // deleted first, so the restarted server does not crash again at once
                    log("ERROR", "Crashing on purpose: the file crash-now appeared (stand-in test control)");
                    System.out.flush();
                    Runtime.getRuntime().halt(1); // like a crash: no save, no shutdown hook
                }
                syncPlayers();
                synchronized (this) {
                    // Silent, as it must not count as an asked-for "Saved the game"; save-off holds it.
                    if (autosave && !stopped && System.currentTimeMillis() - lastSave >= AUTOSAVE_MILLIS) {
                        save();
                        lastSave = System.currentTimeMillis();
                    }
                }
            } catch (IOException | RuntimeException e) {
                log("WARN", "Tester poll: " + e);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** players.txt is the truth of who is online; a missing file means nobody. */
    void syncPlayers() throws IOException {
        Path file = dir.resolve("players.txt");
        Set<String> wanted = new LinkedHashSet<>();
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                if (NAME.matcher(line.trim()).matches()) wanted.add(line.trim());
            }
        }
        synchronized (this) {
            if (stopped) return;
            for (Iterator<String> it = online.iterator(); it.hasNext(); ) {
                String p = it.next();
                if (!wanted.contains(p)) { it.remove(); log("INFO", p + " left the game"); }
            }
            for (String p : wanted) {
                if (online.add(p)) log("INFO", p + " joined the game");
            }
        }
    }

    // --- Files --------------------------------------------------------------------------------

    void loadProperties() throws IOException {
        Path file = dir.resolve("server.properties");
        if (!Files.exists(file)) {
            log("INFO", "server.properties is missing; writing the defaults");
            Files.writeString(file, "#Minecraft server properties (stand-in)\ndifficulty=easy\nlevel-name=world\n"
                    + "max-players=20\nmotd=A Corvus stand-in server\nserver-port=25565\n", StandardCharsets.ISO_8859_1);
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            props.load(r);
        }
    }

    /** Changes one key line by line, so comments, order and the other keys stay as they were. */
    void setProperty(String key, String value) throws IOException {
        Path file = dir.resolve("server.properties");
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) { lines.set(i, key + "=" + value); found = true; }
        }
        if (!found) lines.add(key + "=" + value);
        Files.write(file, lines, StandardCharsets.ISO_8859_1);
    }

    void readWhitelist() throws IOException {
        Path file = dir.resolve("whitelist.json");
        if (!Files.exists(file)) return;
        // Only the flat objects this program writes are read back; nothing deeper is needed.
        Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(Files.readString(file));
        while (m.find()) {
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(m.group());
            Matcher uuid = Pattern.compile("\"uuid\"\\s*:\\s*\"([^\"]*)\"").matcher(m.group());
            if (name.find()) whitelist.put(name.group(1), uuid.find() ? uuid.group(1) : offlineUuid(name.group(1)));
        }
    }

    void writeWhitelist() throws IOException {
        StringJoiner entries = new StringJoiner(",\n", "[\n", "\n]\n");
        whitelist.forEach((name, uuid) ->
                entries.add("  {\n    \"uuid\": \"" + uuid + "\",\n    \"name\": \"" + name + "\"\n  }"));
        Files.writeString(dir.resolve("whitelist.json"), whitelist.isEmpty() ? "[]\n" : entries.toString());
    }

    // --- Small helpers ------------------------------------------------------------------------

    /** A UUID derived from the name alone: the stand-in has no account service to ask. */
    static String offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("corvus-stand-in:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    int maxPlayers() {
        try {
            return Integer.parseInt(props.getProperty("max-players", "20").trim());
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    static void log(String level, String message) {
        System.out.println("[" + LocalTime.now().format(CLOCK) + "] [Server thread/" + level + "]: " + message);
    }

    static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
