package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.ConfigRemote;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.fragment.HomeFragment;
import com.garreza.model.Cms;
import com.garreza.model.Game;
import com.garreza.model.GameMode;
import com.garreza.model.Genre;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Category tab, new titles and GameListActivity against the backend stand-in (jobs 5-7). */
@RunWith(RobolectricTestRunner.class)
public class GameListsTest {

    private static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
            GameListsTest.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void categoryTabOpensTheGamesOfEachGenrePlatformAndMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottomNavHome);
        Object[][] lists = {
            {R.id.btnGenres, R.id.rcNavGenres, "genres", "genreLabel", "Q71003"},
            {R.id.btnPlatforms, R.id.rcNavPlatforms, "platforms", "platformLabel", "Q72001"},
            {R.id.btnGameModes, R.id.rcGameMode, "gameModes", "gameModeLabel", "Q73002"},
        };
        for (Object[] l : lists) {
            nav.setSelectedItemId(R.id.navHome_category);
            idle();
            home.findViewById((int) l[0]).performClick();
            idle();
            RecyclerView rv = home.findViewById((int) l[1]);
            List<JsonObject> items = list((String) l[2]);
            until(() -> rv.getAdapter().getItemCount() == items.size());
            int i = indexOf(items, (String) l[4]);
            tap(rv, i);
            Intent next = shadowOf(home).getNextStartedActivity();
            GameListActivity games = Robolectric.buildActivity(GameListActivity.class, next).setup().get();
            assertEquals(items.get(i).get((String) l[3]).getAsString(), games.getSupportActionBar().getTitle());
            List<String> expected = gameIds((String) l[2], (String) l[4]);
            until(() -> ids(games).size() == expected.size());
            assertEquals(expected, ids(games));
        }
        home.onBackPressed();
        idle();
        assertEquals(R.id.navHome_home, nav.getSelectedItemId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);
    }

    @Test
    public void newTitlesListTheNewestGamesAndOpenTheTappedOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int d = DATA.getAsJsonObject("config").get("bigAdsDistance").getAsInt();
        until(() -> ConfigRemote.INSTANCE.getInt(home, "bigAdsDistance", 0) == d);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavHome)).setSelectedItemId(R.id.navHome_newTitle);
        idle();
        RecyclerView rv = home.findViewById(R.id.rcGame);
        until(() -> ids(rv).size() == 25);
        List<String> newest = gameIds(null, null);
        assertEquals(newest.subList(0, 25), ids(rv));
        // the first game after the second ad slot is games[d]
        View row = tap(rv, d + 2);
        assertEquals(label(newest.get(d)), ((TextView) row.findViewById(R.id.txtGameName)).getText().toString());
        assertEquals(newest.get(d), shadowOf(home).getNextStartedActivity().getStringExtra("itGameId"));
    }

    @Test
    public void addNewGamesListsAllGamesInOnePageAndOpensTheTappedOne() {
        GameListActivity list = build(intent(new Cms()));
        List<String> all = gameIds(null, null);
        until(() -> ids(list).size() == all.size());
        assertEquals(all, ids(list));
        RecyclerView rv = list.findViewById(R.id.rcGame);
        int last = rv.getAdapter().getItemCount() - 1;
        View row = tap(rv, last);
        assertEquals(label(all.get(all.size() - 1)), ((TextView) row.findViewById(R.id.txtGameName)).getText().toString());
        assertEquals(all.get(all.size() - 1), shadowOf(list).getNextStartedActivity().getStringExtra("itGameId"));
    }

    @Test
    public void adSlotsOpenTheListAndFollowEveryDistanceGamesAndTapsSkipThem() {
        int d = DATA.getAsJsonObject("config").get("bigAdsDistance").getAsInt();
        ConfigRemote.INSTANCE.sync(RuntimeEnvironment.getApplication());
        until(() -> ConfigRemote.INSTANCE.getInt(RuntimeEnvironment.getApplication(), "bigAdsDistance", 0) == d);
        GameListActivity list = build(intent(new Cms()));
        List<String> all = gameIds(null, null);
        until(() -> ids(list).size() == all.size());
        // rows as shown: an ad slot, then d games, an ad slot, ... (a last whole block is closed by an ad)
        List<String> rows = new ArrayList<>();
        for (int k = 0; k < all.size(); k++) {
            if (k % d == 0) {
                rows.add("ad");
            }
            rows.add(all.get(k));
        }
        if (all.size() % d == 0) {
            rows.add("ad");
        }
        RecyclerView rv = list.findViewById(R.id.rcGame);
        GameAdapter a = (GameAdapter) rv.getAdapter();
        assertEquals(rows.size(), a.getItemCount());
        assertEquals(rows.size() - all.size(), a.countAds());
        for (int p = 0; p < rows.size(); p++) {
            assertEquals("position " + p, rows.get(p).equals("ad"), a.isAdView(p));
            if (!a.isAdView(p)) {
                assertEquals("position " + p, rows.get(p), all.get(p - a.countAdsBefore(p)));
            }
        }
        tap(rv, d + 1);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void listPagesBy25FromTheGamesHeldAndStopsAfterAShortPage() {
        List<String> expected = gameIds("gameModes", "Q73001");
        GameListActivity list = build(intent(Cms.Companion.getByGameMode(new GameMode("Q73001", "Single-player"))));
        RecyclerView rv = list.findViewById(R.id.rcGame);
        until(() -> ids(list).size() == 25);
        assertEquals(expected.subList(0, 25), ids(list));
        rv.scrollBy(0, 100000);
        until(() -> ids(list).size() == expected.size());
        assertEquals(expected, ids(list));
        // at the bottom again after the short page: the loader is shown and hidden at once, no request
        rv.scrollToPosition(0);
        idle();
        rv.scrollBy(0, 100000);
        assertEquals(View.GONE, list.findViewById(R.id.progressContent).getVisibility());
    }

    @Test
    public void gameListShowsNotFoundAndOfflineErrorAndStartsOverOnANewSearch() {
        GameListActivity none = build(intent("zzz"));
        until(() -> none.findViewById(R.id.layoutNotFoundSearch).getVisibility() == View.VISIBLE);
        assertTrue(ids(none).isEmpty());

        Intent genre = intent(Cms.Companion.getByGenre(new Genre("Q71003", "Role-playing")));
        ConnectivityManager cm = (ConnectivityManager) none.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GameListActivity off = build(genre);
        idle();
        assertEquals(View.VISIBLE, off.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.rcGame).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        off.findViewById(R.id.btnRetry).performClick();
        until(() -> ids(off).equals(gameIds("genres", "Q71003")));
        assertEquals(View.GONE, off.findViewById(R.id.layoutError).getVisibility());

        ActivityController<GameListActivity> c = Robolectric.buildActivity(GameListActivity.class, intent("star")).setup();
        until(() -> ids(c.get()).equals(searchIds("star")));
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tactics"));
        until(() -> ids(c.get()).equals(searchIds("tactics")));
        assertEquals("tactics", c.get().getSupportActionBar().getTitle());
    }

    // ---- helpers ----

    private static List<String> searchIds(String text) {
        List<String> out = new ArrayList<>();
        for (String id : gameIds(null, null)) {
            for (JsonObject g : list("games")) {
                if (g.get("_id").getAsString().equals(id)
                        && (g.get("gameLabel").getAsString() + "\n" + g.get("name").getAsString()).toLowerCase().contains(text)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    private static String label(String id) {
        for (JsonObject g : list("games")) {
            if (g.get("_id").getAsString().equals(id)) {
                return g.get("gameLabel").getAsString();
            }
        }
        throw new AssertionError(id);
    }

    /** The intent GameListActivity's own starters send, for a category (Cms) or a search text. */
    private static Intent intent(Object what) {
        HomeActivity from = Robolectric.buildActivity(HomeActivity.class).create().get();
        if (what instanceof Cms) {
            GameListActivity.Companion.start(from, (Cms) what);
        } else {
            GameListActivity.Companion.start(from, (String) what);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    private static GameListActivity build(Intent intent) {
        return Robolectric.buildActivity(GameListActivity.class, intent).setup().get();
    }

    private static List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : DATA.getAsJsonArray(key)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static int indexOf(List<JsonObject> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("_id").getAsString().equals(id)) {
                return i;
            }
        }
        throw new AssertionError(id);
    }

    /** Ids of the games, newest first, whose field (genres, platforms, gameModes) holds id; all when field is null. */
    private static List<String> gameIds(String field, String id) {
        List<JsonObject> games = list("games");
        games.sort(Comparator.comparing((JsonObject g) -> g.get("wDate").getAsString()).reversed());
        List<String> out = new ArrayList<>();
        for (JsonObject g : games) {
            if (field == null || g.getAsJsonArray(field).toString().contains("\"" + id + "\"")) {
                out.add(g.get("_id").getAsString());
            }
        }
        return out;
    }

    private static List<String> ids(GameListActivity activity) {
        return ids((RecyclerView) activity.findViewById(R.id.rcGame));
    }

    private static List<String> ids(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (Game g : ((GameAdapter) rv.getAdapter()).getGames()) {
            out.add(g.get_id());
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void until(BooleanSupplier condition) {
        TestSupport.waitUntil(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    /** A tap as a finger gives it: down and up at the centre of the row's view. */
    private static View tap(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        idle();
        View v = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return v;
    }
}
