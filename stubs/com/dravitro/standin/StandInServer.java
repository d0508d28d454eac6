package com.dravitro.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's servers (not reachable here), on loopback only: the CRM (/crm), SSO
 * (/sso) and cloud sync (/cloud) servers, the offer pages (/offers), the music catalog (/music),
 * the weather service (/data/2.5) and the sleep upload (/sleep.upload.php, /shared). Devices,
 * sessions, users and attributes are kept in memory; settings, the catalog and the weather
 * observations come from the data files in stubs/standin. Paid products are served as not
 * available, and nothing here changes that.
 */
public final class StandInServer {

    private static StandInServer running;

    public final String base;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public final Map<String, JsonObject> devices = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, JsonObject> customers = new HashMap<>();
    public final Map<String, Map<String, JsonObject>> attributes = new HashMap<>();
    final Map<String, JsonObject> ssoUsers = new HashMap<>();
    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> purchases = new ArrayList<>();
    public final List<JsonObject> cloudItems = new ArrayList<>();
    public final Map<String, String> sharedRecords = new HashMap<>();

    private StandInServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    /**
     * Starts the server on the port of the app's settings once per process; later calls return it.
     */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            running = new StandInServer(port);
        }
        return running;
    }

    /**
     * The running server, or null before start.
     */
    public static synchronized StandInServer get() {
        return running;
    }

    /**
     * Forgets every device, session, user, attribute, event, purchase and upload.
     */
    public synchronized void reset() {
        devices.clear();
        sessions.clear();
        customers.clear();
        attributes.clear();
        ssoUsers.clear();
        events.clear();
        purchases.clear();
        cloudItems.clear();
        sharedRecords.clear();
    }

    private synchronized void route(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = read(exchange.getRequestBody());
        if (path.startsWith("/crm/")) {
            json(exchange, Crm.handle(this, path.substring(4), exchange.getRequestHeaders().getFirst("Session-ID"), parse(body)));
        } else if (path.startsWith("/sso/")) {
            json(exchange, Sso.handle(this, path.substring(4), parse(body)));
        } else if (path.equals("/cloud/sync_api/v1")) {
            send(exchange, 200, "application/json", cloudSync(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/data/2.5/")) {
            json(exchange, Weather.handle(this, path.substring(10), exchange.getRequestURI().getQuery()));
        } else if (path.equals("/sleep.upload.php")) {
            final String id = UUID.randomUUID().toString();
            sharedRecords.put(id, new String(body, StandardCharsets.UTF_8));
            final JsonObject reply = new JsonObject();
            reply.addProperty("url", base + "/shared/" + id);
            json(exchange, reply);
        } else if (path.startsWith("/shared/") && sharedRecords.containsKey(path.substring(8))) {
            send(exchange, 200, "application/json", sharedRecords.get(path.substring(8)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/music/") && path.endsWith(".json")) {
            send(exchange, 200, "application/json", data("music_catalog.json"));
        } else if ((path.startsWith("/music/") || path.startsWith("/offers/")) && resource(path) != null) {
            send(exchange, 200, "application/octet-stream", resource(path));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * NDJSON: the request's header line and items in, the revision and the items stored since the
     * client's revision out.
     */
    private String cloudSync(String body) {
        final String[] lines = body.split("\n");
        final JsonObject header = JsonParser.parseString(lines[0]).getAsJsonObject();
        final int since = header.has("rev") ? Integer.parseInt(header.get("rev").getAsString()) : 0;
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                final JsonObject item = JsonParser.parseString(lines[i]).getAsJsonObject();
                item.addProperty("sid", String.valueOf(cloudItems.size() + 1));
                cloudItems.add(item);
            }
        }
        final StringBuilder reply = new StringBuilder("{\"rev\":\"" + cloudItems.size() + "\"}\n");
        for (int i = since; i < cloudItems.size(); i++) {
            reply.append(gson.toJson(cloudItems.get(i))).append('\n');
        }
        return reply.toString();
    }

    /**
     * A data file of stubs/standin, with {base} replaced by this server's address.
     */
    byte[] data(String name) {
        return new String(resource("/" + name), StandardCharsets.UTF_8).replace("{base}", base)
                .getBytes(StandardCharsets.UTF_8);
    }

    JsonElement dataJson(String name) {
        return JsonParser.parseString(new String(data(name), StandardCharsets.UTF_8));
    }

    /**
     * A data file of stubs/standin as text, as it is stored.
     */
    static String text(String name) {
        return new String(resource("/" + name), StandardCharsets.UTF_8);
    }

    private static byte[] resource(String path) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin" + path)) {
            return in == null ? null : read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonObject parse(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, JsonElement reply) throws IOException {
        if (reply == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonArray array(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }
}
