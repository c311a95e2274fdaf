/*
 * Stand-in for the app's own backend server, which cannot be had (see shared/BACKEND.md).
 * A JDK HttpServer answering the paths the app's OK*Service / *Remote classes call, computing
 * every reply from the shipped invented catalogue (backend-data.json) and from what earlier
 * requests stored (users, favourites per e-mail, issued tokens). Not the real server.
 *
 * Run alone:  java -cp gson.jar:classes com.garreza.backend.BackendStub [port]   (default 5000)
 * In tests:   BackendStub s = BackendStub.start(0); ... s.getBaseUrl() ... s.stop();
 */
package com.garreza.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendStub {
    /** The only credentials POST /auth accepts (the body Constantes.TOKEN_REQUEST carries). */
    public static final String AUTH_USERNAME = "garreza-app";
    public static final String AUTH_PASSWORD = "garreza-stub";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Set<String> KINDS = Set.of("genre", "platform", "gamemode");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final BackendStore store = new BackendStore("/backend-data.json");
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on port (0 = a free port). */
    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every issued token: the next call carrying one gets 401 (the app's refresh path). */
    public void revokeTokens() { store.revokeTokens(); }

    /** How many tokens POST /auth has issued so far. */
    public int getAuthCount() { return store.authCount(); }

    /** Sets (or, with null, removes) a remote-config value served by GET /config. */
    public void putConfig(String key, String value) {
        if (value == null) store.config().remove(key); else store.config().put(key, value);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Backend stub listening at " + stub.getBaseUrl());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String msg) { super(msg); this.status = status; }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) {
        try {
            Reply r;
            try {
                r = route(ex);
            } catch (HttpError e) {
                r = error(ex, e.status, e.getMessage());
            } catch (RuntimeException e) {
                r = error(ex, 500, String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.getResponseHeaders().set("Cache-Control", r.type.startsWith("image/") ? "max-age=86400" : "no-store");
            ex.sendResponseHeaders(r.status, r.body.length);
            ex.getResponseBody().write(r.body);
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Reply error(HttpExchange ex, int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", msg);
        return json(ex, status, o);
    }

    private Reply json(HttpExchange ex, int status, JsonElement body) {
        return new Reply(status, JSON, gson.toJson(body).replace("{base}", base(ex)).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(HttpExchange ex, List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return json(ex, 200, a);
    }

    /** Image URLs point back at this server, as the client reached it (Host header). */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && host.matches("[A-Za-z0-9._\\-\\[\\]:]+") ? "http://" + host : getBaseUrl();
    }

    private Reply route(HttpExchange ex) throws IOException {
        List<String> r = new ArrayList<>();            // raw segments; repeated slashes collapse
        java.net.URI uri = ex.getRequestURI();         // "//a/b" parses with "a" as authority: keep it as a segment
        String path = (uri.getRawAuthority() != null && uri.getScheme() == null ? "/" + uri.getRawAuthority() : "")
                + (uri.getRawPath() == null ? "" : uri.getRawPath());
        for (String s : path.split("/")) if (!s.isEmpty()) r.add(s);
        int n = r.size();
        String s0 = n > 0 ? r.get(0) : "", s1 = n > 1 ? r.get(1) : "";

        if (s0.equals("img") && n == 2) {
            method(ex, "GET");
            return new Reply(200, "image/png", pngs.computeIfAbsent(dec(r, 1), BackendStub::png));
        }
        if (s0.equals("auth") && n == 1) {
            method(ex, "POST");
            return auth(ex);
        }
        checkToken(ex);
        switch (s0) {
            case "games":
                if (n == 2) {
                    method(ex, "GET");
                    JsonObject g = store.game(dec(r, 1));
                    if (g == null) throw new HttpError(404, "no game " + dec(r, 1));
                    return json(ex, 200, g);
                }
                if (isPage(r, 1)) return page(ex, r, 1, store.games());
                if (s1.equals("search") && isPage(r, 3)) return page(ex, r, 3, store.searchGames(formDec(r.get(2))));
                if (s1.equals("search") && isPage(r, 2)) return page(ex, r, 2, store.searchGames("")); // empty text
                if (KINDS.contains(s1) && isPage(r, 3)) return page(ex, r, 3, store.gamesBy(s1, dec(r, 2)));
                break;
            case "randomlist":
                if (isPage(r, 1)) return page(ex, r, 1, store.randomGames(num(r, 2) == 0));
                break;
            case "genre":
                if (isPage(r, 1)) return page(ex, r, 1, store.genres());
                break;
            case "platform":
                if (isPage(r, 1)) return page(ex, r, 1, store.platforms());
                break;
            case "gamemode":
                if (isPage(r, 1)) return page(ex, r, 1, store.gameModes());
                break;
            case "cmshome":
                if (isPage(r, 1)) {
                    method(ex, "GET");
                    List<JsonObject> out = new ArrayList<>();
                    BackendStore.page(store.cmsCategories(), num(r, 2), num(r, 4)).forEach(c -> out.add(store.cmsWithItems(c)));
                    return ok(ex, out);
                }
                if (s1.equals("category") && isPage(r, 3)) {
                    List<JsonObject> items = null;
                    try {
                        items = store.cmsItems(Integer.parseInt(dec(r, 2)));
                    } catch (NumberFormatException ignored) { /* 404 below */ }
                    if (items == null) throw new HttpError(404, "no home category " + dec(r, 2));
                    return page(ex, r, 3, items);
                }
                break;
            case "feed":
                if (isPage(r, 1)) return page(ex, r, 1, store.news(null));
                if (s1.equals("br") && isPage(r, 2)) return page(ex, r, 2, store.news(true));
                if (s1.equals("nbr") && isPage(r, 2)) return page(ex, r, 2, store.news(false));
                if (s1.equals("search") && isPage(r, 3)) return page(ex, r, 3, store.searchNews(dec(r, 2)));
                if (s1.equals("search") && isPage(r, 2)) return page(ex, r, 2, store.searchNews("")); // empty text
                break;
            case "videos":
                if (n == 2) {
                    method(ex, "GET");
                    if (store.game(dec(r, 1)) == null) throw new HttpError(404, "no game " + dec(r, 1));
                    JsonObject v = new JsonObject();
                    v.addProperty("regionCode", "US");
                    JsonArray items = new JsonArray();
                    store.videosOf(dec(r, 1)).forEach(items::add);
                    v.add("items", items);
                    return json(ex, 200, v);
                }
                if (isPage(r, 1)) return page(ex, r, 1, store.homeVideos());
                break;
            case "config":
                if (n == 1) {
                    method(ex, "GET");
                    String q = ex.getRequestURI().getRawQuery();
                    if (q == null || !("&" + q + "&").contains("&rrdsc2=true&"))
                        throw new HttpError(400, "config needs ?rrdsc2=true");
                    return json(ex, 200, gson.toJsonTree(new java.util.TreeMap<>(store.config())));
                }
                break;
            case "user":
                if (n == 1) {
                    method(ex, "POST");
                    JsonObject u = store.login(body(ex));
                    if (u == null) throw new HttpError(400, "user needs an email");
                    return json(ex, 200, u);
                }
                if (s1.equals("email") && n == 3) {
                    method(ex, "GET");
                    JsonObject u = store.user(dec(r, 2));
                    if (u == null) throw new HttpError(404, "no user " + dec(r, 2));
                    return json(ex, 200, u);
                }
                break;
            case "userlist":
                return userlist(ex, r);
            default:
        }
        throw new HttpError(404, "unknown path " + ex.getRequestURI().getRawPath());
    }

    private Reply userlist(HttpExchange ex, List<String> r) throws IOException {
        int n = r.size();
        String s1 = n > 1 ? r.get(1) : "", s3 = n > 3 ? r.get(3) : "";
        if (n == 5 && s1.equals("favorite") && s3.equals("user")) {
            method(ex, "POST");
            JsonObject game = body(ex);
            if (BackendStore.str(game, "gameId").isEmpty()) throw new HttpError(400, "favorite needs a GameResumed with gameId");
            return json(ex, 200, store.favorite(dec(r, 2), dec(r, 4), game));
        }
        if (n == 5 && s1.equals("unfavorite") && s3.equals("gameid")) {
            method(ex, "DELETE");
            JsonObject o = new JsonObject();
            o.addProperty("removed", store.unfavorite(dec(r, 2), dec(r, 4)));
            return json(ex, 200, o);
        }
        if (n == 5 && s1.equals("isfavorite") && s3.equals("gameid")) {
            method(ex, "GET");
            JsonObject o = new JsonObject();
            o.addProperty("is_favorite", store.isFavorite(dec(r, 2), dec(r, 4)));
            return json(ex, 200, o);
        }
        if (isPage(r, 2)) {
            method(ex, "GET");
            List<JsonObject> all = store.favorites(dec(r, 1));
            JsonArray itens = new JsonArray();
            BackendStore.page(all, num(r, 3), num(r, 5)).forEach(itens::add);
            JsonObject o = new JsonObject();
            o.addProperty("count", all.size());
            o.add("itens", itens);
            return json(ex, 200, o);
        }
        throw new HttpError(404, "unknown path " + ex.getRequestURI().getRawPath());
    }

    private Reply auth(HttpExchange ex) throws IOException {
        JsonObject b;
        try {
            b = body(ex);
        } catch (HttpError e) {
            throw new HttpError(401, "bad credentials");
        }
        if (!AUTH_USERNAME.equals(BackendStore.str(b, "username")) || !AUTH_PASSWORD.equals(BackendStore.str(b, "password")))
            throw new HttpError(401, "bad credentials");
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.issueToken());
        return json(ex, 200, o);
    }

    /** No Authorization header: served. "JWT <token>" of a token this server issued: served. Else 401. */
    private void checkToken(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return;
        if (!h.startsWith("JWT ") || !store.knowsToken(h.substring(4).trim()))
            throw new HttpError(401, "unknown or expired token");
    }

    private static void method(HttpExchange ex, String m) {
        if (!ex.getRequestMethod().equalsIgnoreCase(m)) throw new HttpError(405, "use " + m);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "body must be a JSON object");
        }
    }

    /** …/from/{f}/count/{c} occupies exactly segments i..i+3 and ends the path. */
    private static boolean isPage(List<String> r, int i) {
        return r.size() == i + 4 && r.get(i).equals("from") && r.get(i + 2).equals("count");
    }

    private Reply page(HttpExchange ex, List<String> r, int i, List<JsonObject> all) {
        method(ex, "GET");
        return ok(ex, BackendStore.page(all, num(r, i + 1), num(r, i + 3)));
    }

    private static int num(List<String> r, int i) {
        try {
            int v = Integer.parseInt(dec(r, i));
            if (v < 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "not a count: " + r.get(i));
        }
    }

    /** Path-segment decoding: %XX only, '+' stays a plus. */
    private static String dec(List<String> r, int i) { return formDec(r.get(i).replace("+", "%2B")); }

    /** Form decoding ('+' = space), for the search text the older GameService form-encodes. */
    private static String formDec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad escape in " + s);
        }
    }

    /** A 32x32 PNG of one colour taken from the name. */
    private static byte[] png(String name) {
        int w = 32, h = 32, rgb = name.hashCode() & 0xFFFFFF | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
