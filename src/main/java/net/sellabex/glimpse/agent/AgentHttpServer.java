package net.sellabex.glimpse.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.sellabex.glimpse.core.manifest.Brand;

/**
 * The agent's small HTTP interface.
 *
 * <p>{@code POST /api/v4/sync} starts a run and answers at once with {@code STARTED} (or
 * {@code ALREADY_RUNNING} if one is in progress). {@code GET /api/v4/status} reports what the agent
 * is managing and the outcome of the last run. Every request must carry the bearer token from the
 * config. Token checking compares SHA-256 digests in constant time.
 *
 * <p>When built with a runtime, the server listens on the loopback only and also answers the v5
 * control API under {@code /api/v5/}.
 */
public final class AgentHttpServer
{
    static final String SYNC_PATH = "/api/v4/sync";
    static final String STATUS_PATH = "/api/v4/status";
    static final int MAX_BODY_BYTES = 4096;

    /** The v5 control API's prefix; everything the console asks for sits under it. */
    static final String API_V5_PREFIX = "/api/v5/";

    /** The address a managed server (one built with a runtime) listens on. */
    static final String LOOPBACK = "127.0.0.1";

    /** The routes the v5 API answers. */
    static final List<String> V5_PATHS = List.of(
            "/api/v5/status",
            "/api/v5/events",
            "/api/v5/logs",
            "/api/v5/settings",
            "/api/v5/actions/start",
            "/api/v5/actions/stop",
            "/api/v5/actions/restart",
            "/api/v5/actions/backup",
            "/api/v5/actions/update",
            "/api/v5/actions/restore",
            "/api/v5/actions/shutdown"
    );

    /** Upper bound on a v5 request body. */
    static final int MAX_V5_BODY_BYTES = 16384;

    /** More failed token attempts than this within {@link #FAILURE_WINDOW} get the address refused for {@link #BAN}. */
    static final int MAX_FAILURES = 5;

    static final Duration FAILURE_WINDOW = Duration.ofMinutes(10);

    static final Duration BAN = Duration.ofMinutes(10);

    private final AgentConfig config;

    private final SyncRunner runner;

    private final Clock clock;

    private final Consumer<String> log;

    private final ControlApi api;

    private final HttpServer http;

    private final ExecutorService syncThread;

    /**
     * Digest of the configured token, taken once. Presented tokens are hashed the same way, so
     * both sides are always 32 bytes whatever their length.
     */
    private final byte[] expectedDigest;

    /**
     * Guards both maps below. They are plain HashMaps, so every read and write of either one must
     * hold this lock.
     */
    private final Object limitLock = new Object();

    /**
     * Per address, the failure times in arrival order, oldest first, which is what the pruning
     * loop relies on.
     */
    private final Map<String, Deque<Instant>> failures = new HashMap<>();

    private final Map<String, Instant> bannedUntil = new HashMap<>();

    public AgentHttpServer(AgentConfig config, SyncEngine engine, Clock clock, Consumer<String> log) throws IOException
    {
        this(config, new SyncRunner(engine::run), clock, log);
    }

    public AgentHttpServer(AgentConfig config, SyncRunner runner, Clock clock, Consumer<String> log)
            throws IOException
    {
        this(config, runner, clock, log, null);
    }

    /**
     * The managed-server form: with a runtime, the server listens on the loopback instead of the
     * configured host and answers the v5 control API as well.
     */
    AgentHttpServer(AgentConfig config, SyncRunner runner, Clock clock, Consumer<String> log, AgentRuntime runtime)
            throws IOException
    {
        this.config = config;
        this.runner = runner;
        this.clock = clock;
        this.log = log;
        this.api = runtime == null ? null : new ControlApi(runtime);
        this.expectedDigest = digest(config.token());
        // A runtime always forces the loopback; the configured host is used only without one.
        String host = runtime != null ? LOOPBACK : config.listenHost();
        // A backlog of 0 asks for the system default.
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), config.listenPort()), 0);
        // One thread, so sync work handed to this executor runs one at a time. It is a daemon so
        // it never keeps the JVM alive.
        this.syncThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "corvus-agent-sync");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start()
    {
        http.createContext("/", this::handle);
        http.start();
    }

    /** The port actually listening, which differs from the configured one when that is 0. */
    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        // Stop without waiting for open exchanges, and interrupt a sync in progress.
        http.stop(0);
        syncThread.shutdownNow();
    }

    private void handle(HttpExchange exchange)
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            // The v5 prefix is tested first. Anything under it, known or not, needs the token
            // before it can get even a 404.
            if (path.startsWith(API_V5_PREFIX))
            {
                handleV5(exchange, path);
            }
            else if (SYNC_PATH.equals(path))
            {
                if (!"POST".equals(exchange.getRequestMethod()))
                {
                    // The method is checked before the token, so a wrong method gets 405 without
                    // counting as a failed attempt.
                    send(exchange, 405, "{\"error\":\"method not allowed\"}", "Allow", "POST");
                }
                else if (authorised(exchange))
                {
                    sync(exchange);
                }
            }
            else if (STATUS_PATH.equals(path))
            {
                if (!"GET".equals(exchange.getRequestMethod()))
                {
                    send(exchange, 405, "{\"error\":\"method not allowed\"}", "Allow", "GET");
                }
                else if (authorised(exchange))
                {
                    send(exchange, 200, statusJson(), null, null);
                }
            }
            else
            {
                send(exchange, 404, "{\"error\":\"not found\"}", null, null);
            }
        }
        catch (RuntimeException | IOException e)
        {
            // Only the exception's class name is logged, never its message.
            log.accept("A request could not be answered (" + e.getClass().getSimpleName() + ").");
            try
            {
                // This fails when headers were already sent; the failure is swallowed so close
                // still runs.
                send(exchange, 500, "{\"error\":\"internal error\"}", null, null);
            }
            catch (IOException | RuntimeException ignored)
            {
                // The response connection is already gone; the log line above is all there is to leave.
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void handleV5(HttpExchange exchange, String path) throws IOException
    {
        // Authorisation comes before the runtime check, so a server without a runtime still asks
        // for the token on every v5 path.
        if (!authorised(exchange))
        {
            return;
        }
        if (api == null)
        {
            send(exchange, 404, "{\"error\":\"not found\"}", null, null);
            return;
        }

        String method = exchange.getRequestMethod();
        // For example, "/api/v5/actions/start" gives "actions/start".
        String route = path.substring(API_V5_PREFIX.length());
        // The raw query is split before decoding, so an encoded '&' or '=' stays inside its value.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        ControlApi.Reply reply;
        // A null reply means a method this route does not take; it becomes 405 below.
        if (route.equals("status"))
        {
            reply = isGet(method) ? api.status() : null;
        }
        else if (route.equals("events"))
        {
            reply = isGet(method) ? api.events(query.get("after"), query.get("limit")) : null;
        }
        else if (route.equals("logs"))
        {
            reply = isGet(method) ? api.logs(query.get("source") == null ? "server" : query.get("source"),
                    query.get("lines")) : null;
        }
        else if (route.equals("settings"))
        {
            if (isGet(method))
            {
                reply = api.getSettings();
            }
            else if ("PUT".equals(method))
            {
                String body = body(exchange, MAX_V5_BODY_BYTES);
                // An oversized body is answered with 413 and never reaches the API.
                reply = body == null ? ControlApi.error(413, "request body too large") : api.putSettings(body);
            }
            else
            {
                reply = null;
            }
        }
        else if (route.startsWith("actions/"))
        {
            if (!"POST".equals(method))
            {
                reply = null;
            }
            else
            {
                String body = body(exchange, MAX_V5_BODY_BYTES);
                // Whatever follows "actions/" is passed on as the action name, including names not
                // in V5_PATHS.
                reply = body == null ? ControlApi.error(413, "request body too large") : api.action(route.substring("actions/".length()), body);
            }
        }
        else
        {
            send(exchange, 404, "{\"error\":\"not found\"}", null, null);
            return;
        }

        if (reply == null)
        {
            send(exchange, 405, "{\"error\":\"method not allowed\"}", "Allow",
                    route.startsWith("actions/") ? "POST" : route.equals("settings") ? "GET, PUT" : "GET");
        }
        else
        {
            send(exchange, reply.code(), reply.json(), null, null);
        }
    }

    private static boolean isGet(String method)
    {
        return "GET".equals(method);
    }

    /**
     * The request body, read with no more than {@code max} bytes. A body that comes to more than
     * that is refused rather than buffered.
     */
    private static String body(HttpExchange exchange, int max) throws IOException
    {
        // Reading one byte past the limit tells "exactly max" from "more". With 16384, up to 16385
        // bytes are read and a 16385-byte result is refused.
        byte[] bytes = exchange.getRequestBody().readNBytes(max + 1);
        return bytes.length > max ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The URL's query as a map, with keys and values decoded. */
    private static Map<String, String> query(String raw)
    {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty())
        {
            return out;
        }
        // A later duplicate key replaces an earlier one, and a key without '=' maps to "". A
        // malformed escape throws, which handle answers with 500.
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * Whether the request carries the token. A wrong token gets a {@code 401}; an address with too
     * many recent failures gets a {@code 429} with {@code Retry-After} in seconds.
     */
    private boolean authorised(HttpExchange exchange) throws IOException
    {
        // Failures are counted per remote address. Exchanges with no address share the single
        // "unknown" entry.
        String address = remoteAddress(exchange);
        Instant now = clock.instant();
        // The ban is checked first, so a banned address is refused even with the right token.
        synchronized (limitLock)
        {
            Instant until = bannedUntil.get(address);
            if (until != null && now.isBefore(until))
            {
                send(exchange, 429, "{\"error\":\"too many failed attempts; try again later\"}",
                        "Retry-After", String.valueOf(Math.max(1, Duration.between(now, until).toSeconds())));
                return false;
            }
        }

        // The token is compared outside the lock, so a slow request never holds up the others.
        if (presentedTokenMatches(exchange))
        {
            return true;
        }

        synchronized (limitLock)
        {
            Deque<Instant> recent = failures.computeIfAbsent(address, k -> new ArrayDeque<>());
            Instant windowStart = now.minus(FAILURE_WINDOW);
            // Entries older than the window are dropped; one exactly at its start is kept.
            while (!recent.isEmpty() && recent.peekFirst().isBefore(windowStart))
            {
                recent.removeFirst();
            }
            recent.addLast(now);
            // The sixth failure within ten minutes bans; failures one to five get 401. Clearing
            // the queue means five more failures are needed after the ban ends.
            if (recent.size() > MAX_FAILURES)
            {
                bannedUntil.put(address, now.plus(BAN));
                recent.clear();
                // The "ten minutes" wording mirrors BAN and must change with it.
                log.accept("Too many failed attempts from " + address + "; refusing it for ten minutes.");
                send(exchange, 429, "{\"error\":\"too many failed attempts; try again later\"}",
                        "Retry-After", String.valueOf(BAN.toSeconds()));
                return false;
            }
        }
        send(exchange, 401, "{\"error\":\"unauthorised\"}", "WWW-Authenticate", "Bearer");
        return false;
    }

    private boolean presentedTokenMatches(HttpExchange exchange)
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The "Bearer " prefix is matched case-sensitively; surrounding whitespace in the token is
        // trimmed.
        if (header == null || !header.startsWith("Bearer "))
        {
            return false;
        }
        String presented = header.substring("Bearer ".length()).trim();
        // Both digests have equal length, so the comparison takes the same time wherever they
        // differ.
        return MessageDigest.isEqual(expectedDigest, digest(presented));
    }

    /**
     * Starts a sync and answers at once. The body is checked against an upper bound and then
     * ignored; {@code STARTED} means the request was accepted, not that the run succeeded.
     */
    private void sync(HttpExchange exchange) throws IOException
    {
        // The body is only measured, then discarded.
        byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY_BYTES + 1);
        if (body.length > MAX_BODY_BYTES)
        {
            send(exchange, 413, "{\"error\":\"request body too large\"}", null, null);
            return;
        }
        // Both answers use 202: the request was accepted whether or not a new run began.
        if (!runner.tryStart(syncThread))
        {
            send(exchange, 202, "{\"status\":\"ALREADY_RUNNING\"}", null, null);
            return;
        }
        log.accept("A sync was requested over HTTP and started.");
        send(exchange, 202, "{\"status\":\"STARTED\"}", null, null);
    }

    private String statusJson()
    {
        StringBuilder brands = new StringBuilder();
        for (Brand brand : config.brands())
        {
            if (brands.length() > 0)
            {
                brands.append(',');
            }
            brands.append(Json.quote(brand.block()));
        }

        // Stays JSON null until some run has finished.
        String last = "null";
        Optional<SyncEngine.Result> result = runner.lastResult();
        if (result.isPresent())
        {
            SyncEngine.Result r = result.get();
            last = "{\"outcome\":" + Json.quote(r.outcome().name())
                    + ",\"sentence\":" + Json.quote(r.sentence())
                    + ",\"finishedAt\":" + Json.quote(r.finishedAt().toString()) + "}";
        }

        return "{\"agent\":" + Json.quote(AgentMain.version())
                + ",\"brands\":[" + brands + "]"
                + ",\"running\":" + runner.isRunning()
                + ",\"lastResult\":" + last + "}";
    }

    private static void send(HttpExchange exchange, int status, String json, String headerName, String headerValue)
            throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (headerName != null)
        {
            exchange.getResponseHeaders().set(headerName, headerValue);
        }
        // The length is in bytes, not characters, so a non-ASCII character counts as two or more.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream completes the response.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String remoteAddress(HttpExchange exchange)
    {
        InetAddress address = exchange.getRemoteAddress() == null ? null : exchange.getRemoteAddress().getAddress();
        return address == null ? "unknown" : address.getHostAddress();
    }

    private static byte[] digest(String text)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
