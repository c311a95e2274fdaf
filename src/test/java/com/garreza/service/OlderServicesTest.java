/*
 * Checks the services built on remote classes in two ways. First, it checks how they parse the
 * backend's games, lists and home categories, against expectations computed straight from the
 * backend-data.json resource. Second, it checks their retry rule, using a FakeRemote that throws a
 * chosen exception for a set number of calls. setUp loads the resource and sorts its games newest
 * first by wDate. The games and gamesWith helpers filter that sorted list, so expected ids come
 * out in the same newest-first order the services answer in.
 */
package com.garreza.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.garreza.TestSupport;
import com.garreza.model.*;
import com.garreza.remote.*;
import com.garreza.remote.interfaces.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.*;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.net.ssl.SSLException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.HttpUtilException;

/** The services built on util.HttpUtil through their remotes, and their retry rule. */
@RunWith(RobolectricTestRunner.class)
public class OlderServicesTest {

    /**
     * Parsed backend-data.json, read again before each test.
     */
    private JsonObject data;
    /**
     * All games of the resource, newest first; the helpers take expected ids from it.
     */
    private final List<JsonObject> newest = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.backend();
        data = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/backend-data.json"), UTF_8)).getAsJsonObject();
        data.getAsJsonArray("games").forEach(g -> newest.add(g.getAsJsonObject()));
        // The sort compares the wDate strings as text, and reversed() puts the greatest string
        // first.
        newest.sort(Comparator.comparing((JsonObject g) -> g.get("wDate").getAsString()).reversed());
    }

    private static <T> List<String> map(List<T> list, Function<T, String> f) {
        return list.stream().map(f).collect(Collectors.toList());
    }

    /**
     * Builds one "id label" string per element of the named array, in the resource's order, so it
     * compares directly with what a list service returns.
     */
    private List<String> data(String key, String label) {
        List<String> out = new ArrayList<>();
        data.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject().get("_id").getAsString() + " " + e.getAsJsonObject().get(label).getAsString()));
        return out;
    }

    /** Newest-first ids of the games matching the filter. */
    private List<String> games(java.util.function.Predicate<JsonObject> filter) {
        return newest.stream().filter(filter).map(g -> g.get("_id").getAsString()).collect(Collectors.toList());
    }

    private List<String> gamesWith(String field, String id) {
        // A game matches when the text of its JSON array contains the id in quotes, e.g. "Q71003"
        // inside ["Q71001","Q71003"]; the quotes stop an id from matching a longer id that starts
        // with it.
        return games(g -> g.getAsJsonArray(field).toString().contains("\"" + id + "\""));
    }

    @Test
    public void gameServiceParsesTheBackendsGames() {
        GameService s = new GameService(new GameFlaskRemote());
        String name = newest.get(0).get("name").getAsString();  // two words: the space travels form-encoded
        assertEquals(name, s.getGame(newest.get(0).get("_id").getAsString()).getName());
        // getGames(2, 5) must skip the two newest games and return the next five, that is,
        // positions 2 to 6 of newest.
        assertEquals(games(g -> true).subList(2, 7), map(s.getGames(2, 5), Game::get_id));
        // Search ignores case: the upper-cased name must find every game whose name or gameLabel
        // contains it, with both sides lowercased here.
        assertEquals(games(g -> (g.get("name") + " " + g.get("gameLabel")).toLowerCase().contains(name.toLowerCase())),
                map(s.searchGames(name.toUpperCase(), 0, 50), Game::get_id));
        assertEquals(gamesWith("genres", "Q71003"), map(s.getGamesByGenre("Q71003", 0, 50), Game::get_id));
        assertEquals(gamesWith("platforms", "Q72002"), map(s.getGamesByPlatform("Q72002", 0, 50), Game::get_id));
        assertEquals(gamesWith("gameModes", "Q73002"), map(s.getGamesByGameMode("Q73002", 0, 50), Game::get_id));
    }

    @Test
    public void listServicesParseTheBackendsLists() {
        assertEquals(data("genres", "genreLabel"), map(new GenreService(new GenreRemote()).getGenres(0, 50), x -> x.get_id() + " " + x.getGenreLabel()));
        assertEquals(data("platforms", "platformLabel"), map(new PlatformService(new PlatformsRemote()).getPlatforms(0, 50), x -> x.get_id() + " " + x.getPlatformLabel()));
        assertEquals(data("gameModes", "gameModeLabel"), map(new GameModeService(new GameModeRemote()).getGameModes(0, 50), x -> x.get_id() + " " + x.getGameModeLabel()));
    }

    @Test
    public void cmsServiceParsesHomeCategoriesAndTheirItems() {
        CmsService s = new CmsService(new CmsRemote());
        List<Cms> home = s.getHomeCategories(0, 50);
        assertEquals(data("cmshome", "name"), map(home, c -> c.get_id() + " " + c.getName()));
        for (Cms c : home) {
            // A category's type names the game field: "gamemode" maps to gameModes, and any other
            // type gets an s appended, so "genre" becomes genres.
            List<String> all = gamesWith(c.getType().equals("gamemode") ? "gameModes" : c.getType() + "s", c.getIdType());
            // A home category carries at most its first ten matching games inline; with 14 matches
            // its items hold the first 10.
            assertEquals(all.subList(0, Math.min(10, all.size())), map(c.getItems(), ItemCms::getGameId));
            // getItemsByCategory from 2 must skip two matches and return the rest; the test
            // expects a count of 50 to reach every match.
            assertEquals(all.subList(2, all.size()), map(s.getItemsByCategory(c.get_id(), 2, 50), ItemCms::getGameId));
        }
    }

    /** Fails its first `failures` calls with `error`, then answers an empty list (or object). */
    private static final class FakeRemote implements IGameRemote, IGenreRemote, IPlatformsRemote, IGameModeRemote, ICmsRemote {
        /**
         * Exception thrown by each of the first failures calls.
         */
        final Exception error;
        /**
         * Number of calls that fail before the fake starts answering.
         */
        final int failures;
        /**
         * Calls made so far, counted whether they fail or answer.
         */
        int calls;

        FakeRemote(Exception error, int failures) {
            this.error = error;
            this.failures = failures;
        }

        @SuppressWarnings("unchecked")
        private <E extends Exception> String answer(String json) throws E {
            // The unchecked cast lets a checked exception such as SocketTimeoutException leave
            // methods that declare none. With failures 7, calls 1 to 7 throw and call 8 answers.
            if (++calls <= failures) throw (E) error;  // the remotes declare no checked exceptions
            return json;
        }

        public String getGame(String id) { return answer("{}"); }
        public String getGames(int f, int c) { return answer("[]"); }
        public String searchGames(String t, int f, int c) { return answer("[]"); }
        public String getGamesByPlatform(String id, int f, int c) { return answer("[]"); }
        public String getGamesByGenre(String id, int f, int c) { return answer("[]"); }
        public String getGamesByGameMode(String id, int f, int c) { return answer("[]"); }
        public String getGenres(int f, int c) { return answer("[]"); }
        public String getPlatforms(int f, int c) { return answer("[]"); }
        public String getGameModes(int f, int c) { return answer("[]"); }
        public String getHomeCategories(int f, int c) { return answer("[]"); }
        public String getItemsByCategory(int id, int f, int c) { return answer("[]"); }
    }

    /** Runs the call on a FakeRemote; returns how many remote calls it made (negative when it threw error). */
    private static int calls(Consumer<FakeRemote> call, Exception error, int failures) {
        FakeRemote r = new FakeRemote(error, failures);
        try {
            call.accept(r);
            return r.calls;
        } catch (Exception e) {
            // The very error instance must come out, so a service rethrows it unwrapped once it
            // stops retrying.
            assertSame(error, e);
            return -r.calls;
        }
    }

    @Test
    public void timeoutsAndSslFailuresAreRetriedUpToEightCallsOtherErrorsNot() {
        // One entry per service method; all eleven must follow the same retry rule.
        for (Consumer<FakeRemote> call : List.<Consumer<FakeRemote>>of(
                r -> new GameService(r).getGame("Q90100"), r -> new GameService(r).getGames(0, 5),
                r -> new GameService(r).searchGames("star", 0, 5), r -> new GameService(r).getGamesByPlatform("Q72001", 0, 5),
                r -> new GameService(r).getGamesByGenre("Q71001", 0, 5), r -> new GameService(r).getGamesByGameMode("Q73001", 0, 5),
                r -> new GenreService(r).getGenres(0, 5), r -> new PlatformService(r).getPlatforms(0, 5),
                r -> new GameModeService(r).getGameModes(0, 5), r -> new CmsService(r).getHomeCategories(0, 5),
                r -> new CmsService(r).getItemsByCategory(1, 0, 5))) {
            // Seven failures, then success: the eighth call answers, so 8 calls are made and
            // nothing is thrown.
            assertEquals(8, calls(call, new SocketTimeoutException(), 7));
            // With failures that never end, the service gives up after 8 calls and rethrows the
            // timeout, hence -8.
            assertEquals(-8, calls(call, new SocketTimeoutException(), 99));
            // An SSLException is retried exactly like a timeout.
            assertEquals(-8, calls(call, new SSLException("handshake"), 99));
            // An HttpUtilException, here a 500, is not retried: it escapes after the first call.
            assertEquals(-1, calls(call, new HttpUtilException(500, "Internal Server Error", "u"), 99));
        }
    }
}
