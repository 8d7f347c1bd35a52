package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the SDK talks to, which cannot be had here: the analytics server
 * (online config, analysis logs, stack traces). It listens on 127.0.0.1 port 80; runs and tests
 * point the code's host names at it with stubs/hosts (-Djdk.net.hosts.file). What it received is
 * kept in the public lists for the caller to read.
 */
public final class StandInServer {
    private static HttpServer server;
    private static Map<String, String> onlineConfig = new HashMap<>();
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    public static final List<JsonObject> analysisLogs = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> stackTraces = new CopyOnWriteArrayList<>();

    /** Starts the server once per process; each call sets the online config it answers with. */
    public static synchronized void start(Map<String, String> config) throws IOException {
        onlineConfig = new HashMap<>(config);
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            switch (path) {
                case "/analysis/onlineConfig":
                    JsonObject answer = new JsonObject();
                    answer.addProperty("states", 1);
                    answer.add("config", new Gson().toJsonTree(onlineConfig));
                    reply(exchange, 200, answer.toString());
                    return;
                case "/analysis/log":
                    // the client URL-encodes the log, then gzips it
                    String log = URLDecoder.decode(gunzip(body), "UTF-8");
                    reply(exchange, 200, keep(analysisLogs, log));
                    return;
                case "/analysis/stackTrace":
                    reply(exchange, 200, keep(stackTraces, gunzip(body)));
                    return;
                default:
                    reply(exchange, 404, "not found");
            }
        } catch (RuntimeException | IOException e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    /** How many requests the path has had. */
    public static int count(String path) {
        AtomicInteger n = requests.get(path);
        return n == null ? 0 : n.get();
    }

    /** Keeps a JSON object; a body that is no JSON object is refused. */
    private static String keep(List<JsonObject> list, String json) {
        try {
            list.add(JsonParser.parseString(json).getAsJsonObject());
            return "{\"return\":\"success\"}";
        } catch (RuntimeException e) {
            return "{\"return\":\"error\"}";
        }
    }

    private static String gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
