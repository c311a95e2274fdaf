/*
 * Stand-in for the app's own backend (see shared/BACKEND.md): the data half.
 * Loads the invented catalogue shipped as backend-data.json and keeps what requests store
 * (users, favourites per e-mail, issued tokens). Every answer is computed here from those.
 */
package com.garreza.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Catalogue from the shipped JSON plus the state earlier requests left behind. */
final class BackendStore {
    static final int CMS_FIRST_PAGE = 10;

    private final List<JsonObject> games = new ArrayList<>();          // expanded Game objects, newest first
    private final Map<String, JsonObject> gameById = new HashMap<>();
    private final List<JsonObject> genres = new ArrayList<>(), platforms = new ArrayList<>(), gameModes = new ArrayList<>();
    private final List<JsonObject> cms = new ArrayList<>();            // {_id, name, type, idType}
    private final List<JsonObject> news = new ArrayList<>();           // News objects, newest first
    private final Set<String> brNewsIds = new java.util.HashSet<>();
    private final Map<String, List<JsonObject>> videosByGame = new HashMap<>(); // VideoItem, newest first
    private final List<JsonObject> homeVideos = new ArrayList<>();     // {game: ItemCms, video: VideoItem}
    private final Map<String, String> config = new ConcurrentHashMap<>();

    private final Map<String, JsonObject> users = new HashMap<>();                 // e-mail -> User
    private final Map<String, List<JsonObject>> favourites = new HashMap<>();      // e-mail -> [{_id, game}], newest first
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private List<JsonObject> shuffled;
    private long seq;
    private int authCount;

    BackendStore(String resource) {
        JsonObject d;
        try (InputStream in = BackendStore.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("missing resource " + resource);
            d = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        d.getAsJsonObject("config").entrySet().forEach(e -> config.put(e.getKey(), e.getValue().getAsString()));
        Map<String, JsonObject> refs = new HashMap<>();
        for (String k : new String[]{"genres", "platforms", "gameModes", "devs", "publishers"})
            for (JsonElement e : d.getAsJsonArray(k)) refs.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        d.getAsJsonArray("genres").forEach(e -> genres.add(e.getAsJsonObject()));
        d.getAsJsonArray("platforms").forEach(e -> platforms.add(e.getAsJsonObject()));
        d.getAsJsonArray("gameModes").forEach(e -> gameModes.add(e.getAsJsonObject()));

        List<JsonObject> raw = new ArrayList<>();
        d.getAsJsonArray("games").forEach(e -> raw.add(e.getAsJsonObject()));
        raw.sort(Comparator.comparing((JsonObject g) -> str(g, "wDate")).reversed());
        for (JsonObject r : raw) {
            JsonObject g = new JsonObject();
            for (String k : new String[]{"_id", "gameLabel", "name", "namePt"}) g.add(k, r.get(k));
            g.add("publisher", ref(refs, r.get("publisher").getAsString()));
            for (String k : new String[]{"platforms", "genres", "gameModes", "devs"}) {
                JsonArray a = new JsonArray();
                r.getAsJsonArray(k).forEach(id -> a.add(ref(refs, id.getAsString())));
                g.add(k, a);
            }
            for (String k : new String[]{"contents", "summaries", "images", "wDate"}) g.add(k, r.get(k));
            games.add(g);
            gameById.put(str(g, "_id"), g);
        }
        d.getAsJsonArray("cmshome").forEach(e -> cms.add(e.getAsJsonObject()));

        Map<String, JsonObject> channels = new HashMap<>();
        d.getAsJsonArray("channels").forEach(e -> channels.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject()));
        for (JsonElement e : d.getAsJsonArray("news")) {
            JsonObject r = e.getAsJsonObject(), ch = channels.get(str(r, "channel")), n = new JsonObject();
            if (ch == null) throw new IllegalStateException("unknown channel " + r.get("channel"));
            for (String k : new String[]{"_id", "title", "description", "link", "pubDate"}) n.add(k, r.get(k));
            JsonObject c = new JsonObject();
            for (String k : new String[]{"_id", "name", "image"}) c.add(k, ch.get(k));
            n.add("channel", c);
            n.add("image", r.get("image"));
            news.add(n);
            if (ch.get("br").getAsBoolean()) brNewsIds.add(str(n, "_id"));
        }
        news.sort(Comparator.comparing((JsonObject n) -> str(n, "pubDate")).reversed());

        List<JsonObject[]> pairs = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("videos")) {
            JsonObject r = e.getAsJsonObject(), item = new JsonObject(), id = new JsonObject(), sn = new JsonObject(), th = new JsonObject();
            JsonObject game = gameById.get(str(r, "gameId"));
            if (game == null) throw new IllegalStateException("video of unknown game " + r.get("gameId"));
            id.addProperty("kind", "youtube#video");
            id.add("videoId", r.get("videoId"));
            for (String size : new String[]{"default", "medium", "high"}) {
                JsonObject t = new JsonObject();
                t.add("url", r.get("thumbnail"));
                th.add(size, t);
            }
            for (String k : new String[]{"publishedAt", "title", "description"}) sn.add(k, r.get(k));
            sn.add("thumbnails", th);
            sn.add("channelTitle", r.get("channelTitle"));
            sn.add("channelId", r.get("channelId"));
            item.add("id", id);
            item.add("snippet", sn);
            videosByGame.computeIfAbsent(str(game, "_id"), k -> new ArrayList<>()).add(item);
            pairs.add(new JsonObject[]{game, item});
        }
        Comparator<JsonObject> byPublished = Comparator.comparing(v -> str(v.getAsJsonObject("snippet"), "publishedAt"));
        videosByGame.values().forEach(l -> l.sort(byPublished.reversed()));
        pairs.sort((a, b) -> byPublished.compare(b[1], a[1]));
        for (JsonObject[] p : pairs) {
            JsonArray gs = p[0].getAsJsonArray("genres");
            JsonObject hv = new JsonObject();
            hv.add("game", itemCms(p[0], gs.size() > 0 ? str(gs.get(0).getAsJsonObject(), "genreLabel") : "", 0));
            hv.add("video", p[1]);
            homeVideos.add(hv);
        }
    }

    private static JsonObject ref(Map<String, JsonObject> refs, String id) {
        JsonObject o = refs.get(id);
        if (o == null) throw new IllegalStateException("unknown reference " + id);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean has(String hay, String needle) {
        return hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    // ---- catalogue ----
    List<JsonObject> games() { return games; }

    JsonObject game(String id) { return gameById.get(id); }

    List<JsonObject> searchGames(String text) {
        return filter(games, g -> has(str(g, "gameLabel"), text) || has(str(g, "name"), text));
    }

    /** kind is genre, platform or gamemode (as in the URL). */
    List<JsonObject> gamesBy(String kind, String id) {
        String field = "genre".equals(kind) ? "genres" : "platform".equals(kind) ? "platforms" : "gameModes";
        return filter(games, g -> {
            for (JsonElement e : g.getAsJsonArray(field)) if (id.equals(str(e.getAsJsonObject(), "_id"))) return true;
            return false;
        });
    }

    /** A shuffled order of all games; a new order is drawn when reshuffle is true (first page). */
    synchronized List<JsonObject> randomGames(boolean reshuffle) {
        if (reshuffle || shuffled == null) {
            shuffled = new ArrayList<>(games);
            Collections.shuffle(shuffled, random);
        }
        return shuffled;
    }

    List<JsonObject> genres() { return genres; }
    List<JsonObject> platforms() { return platforms; }
    List<JsonObject> gameModes() { return gameModes; }

    static JsonObject itemCms(JsonObject game, String categoryName, int cmsId) {
        JsonObject i = new JsonObject();
        i.add("images", game.get("images"));
        for (String k : new String[]{"name", "namePt"}) i.add(k, game.get(k));
        i.add("gameId", game.get("_id"));
        i.add("gameLabel", game.get("gameLabel"));
        i.addProperty("categoryName", categoryName);
        i.addProperty("idCmsHome", cmsId);
        return i;
    }

    List<JsonObject> cmsCategories() { return cms; }

    /** The ItemCms of a home category, or null for an unknown category. */
    List<JsonObject> cmsItems(int cmsId) {
        for (JsonObject c : cms)
            if (c.get("_id").getAsInt() == cmsId)
                return gamesBy(str(c, "type"), str(c, "idType")).stream()
                        .map(g -> itemCms(g, str(c, "name"), cmsId)).collect(Collectors.toList());
        return null;
    }

    JsonObject cmsWithItems(JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonArray items = new JsonArray();
        page(cmsItems(c.get("_id").getAsInt()), 0, CMS_FIRST_PAGE).forEach(items::add);
        o.add("items", items);
        return o;
    }

    // ---- news and videos ----
    /** br: null = all channels, true = Brazilian ones, false = the others. */
    List<JsonObject> news(Boolean br) {
        return br == null ? news : filter(news, n -> brNewsIds.contains(str(n, "_id")) == br);
    }

    List<JsonObject> searchNews(String text) {
        return filter(news, n -> has(str(n, "title"), text) || has(str(n, "description"), text));
    }

    List<JsonObject> videosOf(String gameId) { return videosByGame.getOrDefault(gameId, List.of()); }

    List<JsonObject> homeVideos() { return homeVideos; }

    Map<String, String> config() { return config; }

    // ---- users and favourites ----
    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private synchronized String newId(String prefix) { return prefix + String.format("%022x", ++seq); }

    /** Stores the user on first login (server-assigned _id), else updates name/photo when given. */
    synchronized JsonObject login(JsonObject body) {
        String email = str(body, "email").trim();
        if (email.isEmpty()) return null;
        JsonObject u = users.get(key(email));
        if (u == null) {
            u = new JsonObject();
            u.addProperty("_id", newId("65"));
            u.addProperty("email", email);
            u.addProperty("name", str(body, "name"));
            u.addProperty("url_photo", str(body, "url_photo"));
            users.put(key(email), u);
        } else {
            if (!str(body, "name").isEmpty()) u.addProperty("name", str(body, "name"));
            if (!str(body, "url_photo").isEmpty()) u.addProperty("url_photo", str(body, "url_photo"));
        }
        return u.deepCopy();
    }

    synchronized JsonObject user(String email) {
        JsonObject u = users.get(key(email));
        return u == null ? null : u.deepCopy();
    }

    /** Puts the game (a GameResumed) at the top of the e-mail's list, replacing an older entry. */
    synchronized JsonObject favorite(String email, String userId, JsonObject gameResumed) {
        List<JsonObject> l = favourites.computeIfAbsent(key(email), k -> new ArrayList<>());
        String gameId = str(gameResumed, "gameId");
        JsonObject old = null;
        for (JsonObject f : l) if (gameId.equals(str(f.getAsJsonObject("game"), "gameId"))) old = f;
        l.remove(old);
        JsonObject f = new JsonObject();
        f.addProperty("_id", old != null ? str(old, "_id") : newId("66"));
        f.addProperty("userId", userId);
        f.add("game", gameResumed.deepCopy());
        l.add(0, f);
        return entry(f);
    }

    synchronized boolean unfavorite(String email, String gameId) {
        List<JsonObject> l = favourites.get(key(email));
        return l != null && l.removeIf(f -> gameId.equals(str(f.getAsJsonObject("game"), "gameId")));
    }

    synchronized boolean isFavorite(String email, String gameId) {
        List<JsonObject> l = favourites.getOrDefault(key(email), List.of());
        return l.stream().anyMatch(f -> gameId.equals(str(f.getAsJsonObject("game"), "gameId")));
    }

    synchronized List<JsonObject> favorites(String email) {
        return favourites.getOrDefault(key(email), List.of()).stream().map(BackendStore::entry).collect(Collectors.toList());
    }

    private static JsonObject entry(JsonObject f) {
        JsonObject o = new JsonObject();
        o.add("_id", f.get("_id"));
        o.add("game", f.get("game").deepCopy());
        return o;
    }

    // ---- tokens ----
    synchronized String issueToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.add(t);
        authCount++;
        return t;
    }

    boolean knowsToken(String token) { return tokens.contains(token); }

    void revokeTokens() { tokens.clear(); }

    synchronized int authCount() { return authCount; }

    // ---- helpers ----
    private static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> p) {
        return l.stream().filter(p).collect(Collectors.toList());
    }

    /** At most count items from index from; empty past the end. */
    static <T> List<T> page(List<T> l, int from, int count) {
        if (from >= l.size() || count <= 0) return List.of();
        return l.subList(from, (int) Math.min(l.size(), (long) from + count));
    }
}
