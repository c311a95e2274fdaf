/*
 * Exercises the category tab, the paged new-titles list, GameListActivity and the search screens
 * under Robolectric, expecting exactly what backend-data.json holds. Expected id lists are built
 * from that file by newest, having and matches and compared with the ids an adapter holds through
 * shown, so every check covers order as well as content. idle advances the main looper's clock in
 * 20 ms steps and until idles before each check; tap scrolls a row into place, then sends a down
 * and up at its centre, and assertTapOpens reads the intent that tap started. Tests that go
 * offline or aim garreza.url at a stopped stub set the network or URL back before going on.
 */
package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.ConfigRemote;
import com.garreza.GameSuggestionProvider;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.adapter.HomeNewsAdapter;
import com.garreza.backend.BackendStub;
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
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Category tab, new titles, GameListActivity and search (jobs 5, 6, 7, 10) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameListsAndSearchTest {

    /**
     * Parsed once when the class loads and shared by all tests.
     */
    private static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
            GameListsAndSearchTest.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    /**
     * Ad spacing from the data's config: with D = 10 there would be an ad slot before every ten
     * games.
     */
    private static final int D = DATA.getAsJsonObject("config").get("bigAdsDistance").getAsInt();
    /**
     * All game ids by wDate, newest first: the full expected order of the unfiltered lists.
     */
    private static final List<String> ALL = newest("games", "wDate", g -> true);

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void categoryTabOpensTheGamesOfAGenreAPlatformAndAMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottomNavHome);
        // Each row: the button that opens a list, its RecyclerView, the data key, the label field
        // and the id of the item to tap.
        Object[][] lists = {{R.id.btnGenres, R.id.rcNavGenres, "genres", "genreLabel", "Q71003"},
            {R.id.btnPlatforms, R.id.rcNavPlatforms, "platforms", "platformLabel", "Q72001"},
            {R.id.btnGameModes, R.id.rcGameMode, "gameModes", "gameModeLabel", "Q73002"}};
        for (Object[] l : lists) {
            nav.setSelectedItemId(R.id.navHome_category);
            idle();
            home.findViewById((int) l[0]).performClick();
            idle();
            RecyclerView rv = home.findViewById((int) l[1]);
            // No date: the category list is expected in data order.
            List<String> items = newest((String) l[2], null, o -> true);
            until(() -> rv.getAdapter().getItemCount() == items.size());
            // The tap position is the item's index in that order, so these lists carry no ad rows.
            tap(rv, items.indexOf(l[4]));
            GameListActivity games = build(shadowOf(home).getNextStartedActivity());
            // The opened list is titled with the tapped item's label.
            assertEquals(field((String) l[2], (String) l[4], (String) l[3]), games.getSupportActionBar().getTitle());
            // Games whose array under that key holds the id, newest first.
            List<String> expected = newest("games", "wDate", having((String) l[2], (String) l[4]));
            until(() -> shown(games.findViewById(R.id.rcGame)).equals(expected));
        }
        // Back from the category tab returns to the home tab and its HomeFragment.
        home.onBackPressed();
        idle();
        assertEquals(R.id.navHome_home, nav.getSelectedItemId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);
    }

    @Test
    public void newTitlesListTheNewestGamesAndOpenTheTappedOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for remote config to report D, so the adapter spaces ads as the position
        // arithmetic below assumes.
        until(() -> ConfigRemote.INSTANCE.getInt(home, "bigAdsDistance", 0) == D);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavHome)).setSelectedItemId(R.id.navHome_newTitle);
        idle();
        RecyclerView rv = home.findViewById(R.id.rcGame);
        // First page of 25; the long scroll then loads the rest.
        until(() -> shown(rv).equals(ALL.subList(0, 25)));
        rv.scrollBy(0, 100000);
        until(() -> shown(rv).equals(ALL));
        // Rows go ad, D games, ad, so ALL.get(D) sits at D + 2; with D = 10 that is position 12.
        assertTapOpens(home, rv, D + 2, ALL.get(D)); // the first game after the second ad slot
    }

    @Test
    public void newTitlesKeepAServerErrorUpAndInsertTheNextPageAtTheEnd() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottomNavHome);
        // Started and stopped at once, giving a URL on which every request fails.
        BackendStub gone = BackendStub.start(0);
        System.setProperty("garreza.url", gone.getBaseUrl());
        gone.stop();
        try {
            nav.setSelectedItemId(R.id.navHome_newTitle);
            until(() -> home.findViewById(R.id.layoutError) != null && home.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
            // Time for any late callback to run; the error must still be up after it.
            Thread.sleep(100);
            idle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.layoutError).getVisibility());
        } finally {
            // Shared stub restored before the tab is opened again.
            System.setProperty("garreza.url", TestSupport.backend().getBaseUrl());
        }
        nav.setSelectedItemId(R.id.navHome_home);
        idle();
        nav.setSelectedItemId(R.id.navHome_newTitle); // back again: its list loads from the server now up
        idle();
        RecyclerView rv = home.findViewById(R.id.rcGame);
        // Only the first page of 25 games.
        until(() -> shown(rv).size() == 25);
        int before = rv.getAdapter().getItemCount();
        List<String> inserts = new ArrayList<>();
        // Logs each insert as from+count=total, to prove the next page lands as one insert
        // appended at the end.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int from, int count) {
                inserts.add(from + "+" + count + "=" + rv.getAdapter().getItemCount());
            }
        });
        rv.scrollBy(0, 100000);
        until(() -> shown(rv).equals(ALL));
        int after = rv.getAdapter().getItemCount();
        // Exactly one insert, starting at the old count: before = 27 and after = 32 give
        // [27+5=32].
        assertEquals("[" + before + "+" + (after - before) + "=" + after + "]", inserts.toString());
        nav.setSelectedItemId(R.id.navHome_home); // left before the list's delayed nudge down, which finds no view
        // One second of looper time lets that delayed post run within this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void addNewGamesListsAllGames() {
        // A default Cms opens the list of all games.
        GameListActivity list = build(intent(new Cms()));
        until(() -> shown(list.findViewById(R.id.rcGame)).equals(ALL)); // 30 games: one request of 50, not a page of 25
    }

    @Test
    public void adSlotsComeFirstAndAfterEveryDistanceGamesAndTapsSkipThem() {
        Context app = RuntimeEnvironment.getApplication();
        // Syncs remote config first, so the list below is built with spacing D.
        ConfigRemote.INSTANCE.sync(app);
        until(() -> ConfigRemote.INSTANCE.getInt(app, "bigAdsDistance", 0) == D);
        GameListActivity list = build(intent(new Cms()));
        RecyclerView rv = list.findViewById(R.id.rcGame);
        until(() -> shown(rv).size() == ALL.size());
        List<String> rows = new ArrayList<>(); // an ad slot, D games, an ad slot, ...; a whole last block is closed by one
        for (int k = 0; k < ALL.size(); k++) {
            // k % D == 0 puts a slot before games 0, D, 2D; with 30 games and D = 10 the rows are
            // ad, 10 games, ad, 10, ad, 10 and, as 30 % 10 == 0, a closing ad: 34 rows.
            if (k % D == 0) {
                rows.add("ad");
            }
            rows.add(ALL.get(k));
        }
        if (ALL.size() % D == 0) {
            rows.add("ad");
        }
        GameAdapter a = (GameAdapter) rv.getAdapter();
        assertEquals(rows.size(), a.getItemCount());
        assertEquals(rows.size() - ALL.size(), a.countAds());
        for (int p = 0; p < rows.size(); p++) {
            assertEquals("position " + p, rows.get(p).equals("ad"), a.isAdView(p));
            if (!a.isAdView(p)) {
                // A game row maps back to ALL by subtracting the ad rows before it.
                assertEquals("position " + p, rows.get(p), ALL.get(p - a.countAdsBefore(p)));
            }
        }
        // Position D + 1 is the second ad slot; tapping it must start nothing.
        tap(rv, D + 1);
        assertNull(shadowOf(list).getNextStartedActivity());
        // The last row is expected to be the oldest game.
        assertTapOpens(list, rv, rows.size() - 1, ALL.get(ALL.size() - 1));
    }

    @Test
    public void listPagesBy25FromTheGamesHeldAndStopsAfterAShortPage() {
        // Games of mode Q73001 by wDate; the data must hold at least 25 of them for subList below.
        List<String> mode = newest("games", "wDate", having("gameModes", "Q73001"));
        GameListActivity list = build(intent(Cms.Companion.getByGameMode(new GameMode("Q73001", "Single-player"))));
        RecyclerView rv = list.findViewById(R.id.rcGame);
        until(() -> shown(rv).size() == 25);
        assertEquals(mode.subList(0, 25), shown(rv));
        rv.scrollBy(0, 100000);
        until(() -> shown(rv).size() == mode.size());
        assertEquals(mode, shown(rv));
        rv.scrollToPosition(0);
        idle();
        rv.scrollBy(0, 100000); // the bottom again: the loader is hidden at once, no request follows
        // Checked at once, with no idle.
        assertEquals(View.GONE, list.findViewById(R.id.progressContent).getVisibility());
    }

    @Test
    public void gameListShowsNotFoundAndTheOfflineErrorAndStartsOverOnANewSearch() {
        // A query expected to match no game.
        GameListActivity none = build(intent("zzz"));
        until(() -> none.findViewById(R.id.layoutNotFoundSearch).getVisibility() == View.VISIBLE);

        // Offline from here; online keeps the network to restore.
        NetworkInfo online = network(none, null);
        GameListActivity off = build(intent(Cms.Companion.getByGenre(new Genre("Q71003", "Role-playing"))));
        idle();
        assertEquals(View.VISIBLE, off.findViewById(R.id.layoutError).getVisibility());
        network(off, online);
        off.findViewById(R.id.btnRetry).performClick();
        until(() -> shown(off.findViewById(R.id.rcGame)).size() == 6);

        ActivityController<GameListActivity> c = Robolectric.buildActivity(GameListActivity.class, intent("star")).setup();
        until(() -> shown(c.get().findViewById(R.id.rcGame)).equals(matches("games", "star")));
        // newIntent hands the same activity a fresh ACTION_SEARCH, which must replace the list and
        // the title.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tactics"));
        until(() -> shown(c.get().findViewById(R.id.rcGame)).equals(matches("games", "tactics")));
        assertEquals("tactics", c.get().getSupportActionBar().getTitle());
    }

    @Test
    public void newSearchInTheListDropsThePreviousSearchAndSurvivesRecreation() {
        ActivityController<GameListActivity> none = Robolectric.buildActivity(GameListActivity.class, intent("zzz")).setup();
        until(() -> none.get().findViewById(R.id.layoutNotFoundSearch).getVisibility() == View.VISIBLE);
        none.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
        until(() -> shown(none.get().findViewById(R.id.rcGame)).equals(matches("games", "star")));
        assertEquals(View.GONE, none.get().findViewById(R.id.layoutNotFoundSearch).getVisibility());
        Bundle state = new Bundle(); // relaunched on rotation as the platform does: with the activity's intent and state
        none.saveInstanceState(state);
        // Rebuilt from the activity's current getIntent() and the saved state; the title must be
        // the latest query.
        GameListActivity again = Robolectric.buildActivity(GameListActivity.class, none.get().getIntent()).setup(state).get();
        assertEquals("star", again.getSupportActionBar().getTitle());

        // a new search while the first page of the one before is still on its way
        none.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tactics"));
        // star right after tactics: one more second of idling after star's rows appear gives any
        // tactics answer time to land, and the list must still hold only the star matches.
        none.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
        until(() -> shown(none.get().findViewById(R.id.rcGame)).size() >= matches("games", "star").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(matches("games", "star"), shown(none.get().findViewById(R.id.rcGame)));
    }

    @Test
    public void firstPagesAreInsertedAfterTheLeadingAdSlot() {
        // An array so the anonymous observer can write it; -1 means no insert seen yet.
        int[] start = {-1};
        RecyclerView.AdapterDataObserver first = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (start[0] < 0) start[0] = positionStart;
            }
        };
        // Only created, so the observer is registered before start and resume set off the first
        // load.
        ActivityController<GameListActivity> list = Robolectric.buildActivity(GameListActivity.class, intent(new Cms())).create();
        ((RecyclerView) list.get().findViewById(R.id.rcGame)).getAdapter().registerAdapterDataObserver(first);
        list.start().resume().visible();
        until(() -> start[0] >= 0);
        assertEquals(1, start[0]); // one ad slot, then the games

        start[0] = -1;
        // A news list for a search, to compare with the game list's leading slot.
        Intent more = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra(NewsActivity.IT_SEARCH, "star");
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class, more).create();
        ((RecyclerView) news.get().findViewById(R.id.rcHomeNews)).getAdapter().registerAdapterDataObserver(first);
        news.start().resume().visible();
        until(() -> start[0] >= 0);
        assertEquals(0, start[0]); // an empty news list has no ad slot
    }

    @Test
    public void aRecycledGameRowDropsTheImageAndSummaryOfTheGameBefore() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String image = TestSupport.backend().getBaseUrl() + "/img/one.png";
        // A game with a summary and an image URL on the stub, then one with neither; both are
        // bound to the same holder.
        Game shown = new Game("1", "One", "one", null, null, null, null, null, null, Map.of("en", "The first"), null, Map.of(320, image));
        Game bare = new Game("2", "Two", "two", null, null, null, null, null, null, null, null, null);
        GameAdapter adapter = new GameAdapter(a, List.of(shown, bare), null, p -> Unit.INSTANCE);
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(a), adapter.getItemViewType(0));
        ImageView img = row.itemView.findViewById(R.id.imgGame);
        adapter.bindViewHolder(row, 0);
        // Waits until the loaded image has replaced the launcher-icon placeholder.
        until(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.ic_base_louncher_icon);
        // Rebinding with the bare game must clear the summary and put the placeholder back.
        adapter.bindViewHolder(row, 1);
        idle();
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.txtSumary)).getText().toString());
        assertEquals(R.drawable.ic_base_louncher_icon, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchShowsFiveGamesAndFiveNewsAndShowMoreListsEveryMatch() throws Exception {
        Context app = RuntimeEnvironment.getApplication(); // the search fields' searchable configuration
        // SearchActivity's searchable meta-data must point at R.xml.searchable.
        assertEquals(R.xml.searchable, app.getPackageManager().getActivityInfo(new ComponentName(app, SearchActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));

        List<String> games = matches("games", "star");
        List<String> news = matches("news", "star");
        SearchActivity search = search("star");
        RecyclerView rcGame = search.findViewById(R.id.rcGame);
        RecyclerView rcNews = search.findViewById(R.id.rcNews);
        // Search shows only the first five of each list, newest first.
        until(() -> shown(rcGame).equals(games.subList(0, 5)) && shown(rcNews).equals(news.subList(0, 5)));
        // Each header button toggles its section: the first click hides it, the second shows it
        // again.
        for (int[] s : new int[][] {{R.id.btnGames, R.id.contentGames}, {R.id.btnNews, R.id.contentNews}}) {
            search.findViewById(s[0]).performClick();
            assertEquals(View.GONE, search.findViewById(s[1]).getVisibility());
            search.findViewById(s[0]).performClick();
            assertEquals(View.VISIBLE, search.findViewById(s[1]).getVisibility());
        }
        // Position 1 holds games.get(1), so this list has no ad slot.
        assertTapOpens(search, rcGame, 1, games.get(1));
        tap(rcNews, 2);
        // A news tap opens the item's link as the intent data.
        assertEquals(field("news", news.get(2), "link"), shadowOf(search).getNextStartedActivity().getDataString());

        search.findViewById(R.id.btnShowMoreGames).performClick();
        GameListActivity moreGames = build(shadowOf(search).getNextStartedActivity());
        // The full list is titled with the section name and the query.
        assertEquals(search.getString(R.string.str_games) + " : star", moreGames.getSupportActionBar().getTitle());
        until(() -> shown(moreGames.findViewById(R.id.rcGame)).equals(games));
        search.findViewById(R.id.btnShowMOreNews).performClick();
        NewsActivity moreNews = Robolectric.buildActivity(NewsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(search.getString(R.string.str_news) + " : star", moreNews.getSupportActionBar().getTitle());
        until(() -> shown(moreNews.findViewById(R.id.rcHomeNews)).equals(news));
    }

    @Test
    public void searchShowsEmptySectionsWithoutMatchesAndTheNetworkErrorOfflineUntilRetried() {
        SearchActivity none = search("zzz");
        until(() -> none.findViewById(R.id.layoutEmptyGames).getVisibility() == View.VISIBLE
                && none.findViewById(R.id.layoutEmptyNews).getVisibility() == View.VISIBLE);
        // No show-more buttons when a section is empty.
        assertEquals(View.GONE, none.findViewById(R.id.btnShowMoreGames).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.btnShowMOreNews).getVisibility());

        NetworkInfo online = network(none, null);
        SearchActivity off = search("star");
        idle();
        // Offline, the main layout is hidden and the network error text is shown.
        assertEquals(View.GONE, off.findViewById(R.id.layoutMain).getVisibility());
        assertEquals(off.getString(R.string.err_NetworkNotFound), ((TextView) off.findViewById(R.id.txtError)).getText().toString());
        network(off, online);
        off.findViewById(R.id.btnRetry).performClick();
        until(() -> shown(off.findViewById(R.id.rcGame)).size() == 5);
        assertEquals(View.GONE, off.findViewById(R.id.layoutError).getVisibility());
    }

    @Test
    public void aSearchWithMatchesAfterOneWithoutShowsTheLists() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz");
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        until(() -> c.get().findViewById(R.id.layoutEmptyGames).getVisibility() == View.VISIBLE);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star"));
        until(() -> shown(c.get().findViewById(R.id.rcGame)).size() == 5);
        // Pairs of view id and expected visibility; the entry name labels any failing assert.
        int[][] shownViews = {{R.id.rcGame, View.VISIBLE}, {R.id.btnShowMoreGames, View.VISIBLE}, {R.id.layoutEmptyGames, View.GONE},
            {R.id.rcNews, View.VISIBLE}, {R.id.btnShowMOreNews, View.VISIBLE}, {R.id.layoutEmptyNews, View.GONE}};
        for (int[] v : shownViews) {
            assertEquals(c.get().getResources().getResourceEntryName(v[0]), v[1], c.get().findViewById(v[0]).getVisibility());
        }
    }

    @Test
    public void eachQueryIsSavedAsARecentSuggestion() {
        search("garden");
        Uri uri = Uri.parse("content://" + GameSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        until(() -> {
            // The suggestions provider, queried with the prefix gard, must return the saved query
            // garden in its first row.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {"gard"}, null)) {
                return c != null && c.moveToFirst() && "garden".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    // ---- helpers ----

    /** Ids of the items under key, newest first by date (data order when null), that pass p. */
    private static List<String> newest(String key, String date, Predicate<JsonObject> p) {
        List<JsonObject> items = new ArrayList<>();
        DATA.getAsJsonArray(key).forEach(e -> items.add(e.getAsJsonObject()));
        if (date != null) {
            // A reversed comparator on the date strings gives newest first; filtering after
            // sorting keeps that order.
            items.sort(Comparator.comparing((JsonObject o) -> o.get(date).getAsString()).reversed());
        }
        List<String> out = new ArrayList<>();
        items.stream().filter(p).forEach(o -> out.add(o.get("_id").getAsString()));
        return out;
    }

    private static Predicate<JsonObject> having(String field, String id) {
        // Looks for the quoted id in the array's JSON text, so Q7300 would not match Q73001.
        return g -> g.getAsJsonArray(field).toString().contains("\"" + id + "\"");
    }

    /** Games (label or name) or news (title or description) containing text, ignoring case, newest first. */
    private static List<String> matches(String key, String text) {
        // f holds the date field, then the two text fields, joined by a newline so a match cannot
        // span both; text is not lowercased, so queries are passed in lower case.
        String[] f = key.equals("games") ? new String[] {"wDate", "gameLabel", "name"} : new String[] {"pubDate", "title", "description"};
        return newest(key, f[0], o -> (o.get(f[1]).getAsString() + "\n" + o.get(f[2]).getAsString()).toLowerCase().contains(text));
    }

    private static String field(String key, String id, String name) {
        for (JsonElement e : DATA.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) {
                return e.getAsJsonObject().get(name).getAsString();
            }
        }
        // An id missing from the data fails the test.
        throw new AssertionError(id);
    }

    private static List<String> shown(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Ids of the data the adapter holds, without ad rows: GameAdapter for game lists,
        // HomeNewsAdapter otherwise.
        if (rv.getAdapter() instanceof GameAdapter) {
            ((GameAdapter) rv.getAdapter()).getGames().forEach(g -> out.add(g.get_id()));
        } else {
            ((HomeNewsAdapter) rv.getAdapter()).getNewsList().forEach(n -> out.add(n.get_id()));
        }
        return out;
    }

    /** The intent GameListActivity's own starters send. */
    private static Intent intent(Object what) {
        // Only created, as the starters need an activity to start from, not a visible one.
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

    /** As the system starts it for a query typed in a search field. */
    private static SearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Sets the active network (null: offline) and returns the one before. */
    private static NetworkInfo network(Context c, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        // Returns the previous network so the caller can restore it.
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    private static void idle() {
        // Advances the looper clock 20 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void until(BooleanSupplier condition) {
        // Idles before each check, on top of the idle waitUntil already does.
        TestSupport.waitUntil(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    /** Down and up at the centre of the row, long enough after any tap before not to make a double tap. */
    private static View tap(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[1];
        // scrollToPosition takes effect on the next layout, which the idle in until runs, so the
        // loop stops once the holder is bound.
        until(() -> {
            h[0] = rv.findViewHolderForAdapterPosition(position);
            if (h[0] == null) {
                rv.scrollToPosition(position);
            }
            return h[0] != null;
        });
        View v = h[0].itemView;
        // Centre of the row in the RecyclerView's coordinates.
        float x = (v.getLeft() + v.getRight()) / 2f, y = (v.getTop() + v.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP 50 ms after DOWN at the same point reads as a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return v;
    }

    /** The tapped row shows the game, and the tap opens GameActivity for it. */
    private static void assertTapOpens(Activity from, RecyclerView rv, int position, String gameId) {
        View row = tap(rv, position);
        assertEquals(field("games", gameId, "gameLabel"), ((TextView) row.findViewById(R.id.txtGameName)).getText().toString());
        // itGameId is the extra the game id is started with.
        assertEquals(gameId, shadowOf(from).getNextStartedActivity().getStringExtra("itGameId"));
    }
}
