/*
 * start resets the online config, the plugin version (to 1), the app offer and the splash list on
 * every call, but binds the loopback port-80 server and its cached thread pool only on the first,
 * so offered files persist across calls. Every request is recorded before routing: paths under
 * /files/ serve offered bytes, the others get fixed JSON built from the current offers, and
 * unknown paths get 404. Log and stack-trace bodies are gunzipped (logs also URL-decoded); a body
 * that is not a JSON object gets an error return, and one that fails to decode gets 400. A Range
 * of bytes=N- is answered 206 from offset N, e.g. 10 bytes with bytes=4- gives 6 bytes and
 * Content-Range bytes 4-9/10. count matches a path with or without a query.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the SDK talks to, which cannot be had here, in one program: the
 * analytics server (online config, analysis logs, stack traces), the splash server (splash info and
 * images) and the SDK server (newest plugin and app versions, their files, served with Range so
 * that downloads resume). It listens on 127.0.0.1 port 80; runs and tests point the code's host
 * names at it with stubs/hosts (-Djdk.net.hosts.file). What it received is kept in the public
 * lists for the caller to read.
 */
public final class StandInServer {
    private static HttpServer server;
    private static Map<String, String> onlineConfig = new HashMap<>();
    /** Every request as "path?query", in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> analysisLogs = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> stackTraces = new CopyOnWriteArrayList<>();
    /** The Range headers of file requests, as "name bytes=N-". */
    public static final List<String> ranges = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final List<String> splashImages = new CopyOnWriteArrayList<>();
    private static volatile int pluginVersion;
    private static volatile JsonObject app;

    /** Starts the server once per process; each call sets the online config and withdraws the offers. */
    public static synchronized void start(Map<String, String> config) throws IOException {
        onlineConfig = new HashMap<>(config);
        pluginVersion = 1;
        app = null;
        splashImages.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The SDK server offers this plugin.dat as the newest plugin. */
    public static void offerPlugin(int version, byte[] pluginDat) {
        files.put("plugin-" + version + ".dat", pluginDat);
        pluginVersion = version;
    }

    /** The SDK server offers this apk as the app's newest version. */
    public static void offerApp(int versionCode, boolean force, String note, byte[] apk) throws IOException {
        files.put("game.apk", apk);
        JsonObject offer = new JsonObject();
        offer.addProperty("versionCode", versionCode);
        offer.addProperty("isForce", force ? "1" : "0");
        offer.addProperty("note", URLEncoder.encode(note, "UTF-8"));
        offer.addProperty("url", "http://sdk.example/files/game.apk");
        app = offer;
    }

    /** The splash server lists this image as the splash ad. */
    public static void offerSplash(String name, byte[] image) {
        files.put(name, image);
        splashImages.add(name);
    }

    /** How many requests the path has had. */
    public static int count(String path) {
        int n = 0;
        for (String request : requests) {
            if (request.equals(path) || request.startsWith(path + "?")) {
                n++;
            }
        }
        return n;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(query == null ? path : path + "?" + query);
        try {
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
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
                case "/wshouyou/placardAction_getPlacardDetail":
                    JsonArray placards = new JsonArray();
                    for (String name : splashImages) {
                        JsonObject placard = new JsonObject();
                        placard.addProperty("type", "SplashAd");
                        placard.addProperty("picUrl", "http://splash.example/files/" + name);
                        placards.add(placard);
                    }
                    JsonObject splash = new JsonObject();
                    splash.addProperty("status", "success");
                    splash.add("placards", placards);
                    reply(exchange, 200, splash.toString());
                    return;
                case "/ysdk/pluginVersion":
                    JsonObject plugin = new JsonObject();
                    plugin.addProperty("version", pluginVersion);
                    plugin.addProperty("url", "http://sdk.example/files/plugin-" + pluginVersion + ".dat");
                    reply(exchange, 200, plugin.toString());
                    return;
                case "/ysdk/appVersion":
                    reply(exchange, 200, app == null ? "{\"versionCode\":0}" : app.toString());
                    return;
                default:
                    reply(exchange, 404, "not found");
            }
        } catch (RuntimeException | IOException e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    /** A file, from the offset of a "bytes=N-" Range when there is one. */
    private static void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] data = files.get(name);
        if (data == null) {
            reply(exchange, 404, "not found");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            exchange.sendResponseHeaders(200, data.length);
        } else {
            ranges.add(name + " " + range);
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            data = Arrays.copyOfRange(data, from, data.length);
            exchange.sendResponseHeaders(206, data.length);
        }
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        } catch (IOException e) {
            // the client read the headers only
        }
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
