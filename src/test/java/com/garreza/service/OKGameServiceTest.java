/*
 * Checks that the game service's genre, platform and game-mode lookups and its text search return
 * exactly the games expected, with no id twice. expected rebuilds the right answer from
 * backend-data.json on the test classpath by keeping the ids of games a predicate accepts. check
 * compares that sorted set with the ids returned. It also fails when the expected set is empty, so
 * a rule that matches no game cannot pass against an empty result.
 */
package com.garreza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import com.garreza.TestSupport;
import com.garreza.model.Game;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OKGameServiceTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void byGenrePlatformModeAndSearchReturnExactlyTheMatchingGames() throws Exception {
        OKGameService service = new OKGameService(RuntimeEnvironment.getApplication());
        check("genre", expected(g -> has(g, "genres", "Q71003")), service.getGamesByGenre("Q71003", 0, 100));
        check("platform", expected(g -> has(g, "platforms", "Q72001")), service.getGamesByPlatform("Q72001", 0, 100));
        check("mode", expected(g -> has(g, "gameModes", "Q73002")), service.getGamesByGameMode("Q73002", 0, 100));
        check("star", expected(g -> named(g, "star")), service.searchGames("star", 0, 100));
        check("two words", expected(g -> named(g, "quiet orchard")), service.searchGames("quiet orchard", 0, 100));
        // A term that matches no game gives an empty list.
        assertTrue(service.searchGames("zzz", 0, 100).isEmpty());
    }

    /** Without encoding, the "?" would start a query and the search would hit no route. */
    @Test
    public void newsSearchTextWithAQuestionMarkIsSearchedAsTyped() {
        assertTrue(new OKNewsService(RuntimeEnvironment.getApplication()).searchNews("what's new?", 0, 100).isEmpty());
    }

    private static void check(String what, Set<String> expected, List<Game> games) {
        // Guards against a rule that matches nothing, which would make the comparison pass
        // trivially.
        assertFalse(what, expected.isEmpty());
        Set<String> ids = new TreeSet<>();
        games.forEach(g -> ids.add(g.get_id()));
        // A repeated game would make the list longer than its set of ids.
        assertEquals(what + ": no game twice", games.size(), ids.size());
        assertEquals(what, expected, ids);
    }

    /** Ids of the data file's games that satisfy the rule. */
    private static Set<String> expected(Predicate<JsonObject> rule) throws Exception {
        Set<String> ids = new TreeSet<>();
        try (InputStreamReader in = new InputStreamReader(
                OKGameServiceTest.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)) {
            // Only the file's games array is read; each entry is one game object with an _id.
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("games")) {
                if (rule.test(e.getAsJsonObject())) {
                    ids.add(e.getAsJsonObject().get("_id").getAsString());
                }
            }
        }
        return ids;
    }

    private static boolean has(JsonObject game, String field, String id) {
        // The ids in the named field are compared as plain strings.
        for (JsonElement e : game.getAsJsonArray(field)) {
            if (e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean named(JsonObject game, String text) {
        // The label and name are joined by a newline, so a two-word term like "quiet orchard"
        // cannot match across the end of one and the start of the other. Only the game text is
        // lower-cased, so the term must be passed in lower case, as every call here does.
        return (game.get("gameLabel").getAsString() + "\n" + game.get("name").getAsString()).toLowerCase().contains(text);
    }
}
