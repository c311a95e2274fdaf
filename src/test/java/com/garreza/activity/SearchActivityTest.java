package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.GameSuggestionProvider;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.adapter.HomeNewsAdapter;
import com.garreza.model.Game;
import com.garreza.model.News;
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

/** Search (job 10): SearchActivity, its "show more" screens and the saved recent queries. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
            SearchActivityTest.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void searchShowsFiveGamesAndFiveNewsAndShowMoreListsEveryMatch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        Toolbar bar = home.findViewById(R.id.appbar);
        assertTrue(bar.getMenu().findItem(R.id.menuPesquisar).getActionView() instanceof SearchView);
        assertEquals(R.xml.searchable, home.getPackageManager().getActivityInfo(new ComponentName(home, SearchActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));

        List<String> games = matches("games", "star", "wDate", "gameLabel", "name");
        List<String> news = matches("news", "star", "pubDate", "title", "description");
        SearchActivity search = search("star");
        RecyclerView rcGame = search.findViewById(R.id.rcGame);
        RecyclerView rcNews = search.findViewById(R.id.rcNews);
        until(() -> gameIds(rcGame).equals(games.subList(0, 5)) && newsIds(rcNews).equals(news.subList(0, 5)));

        for (int[] section : new int[][] {{R.id.btnGames, R.id.contentGames}, {R.id.btnNews, R.id.contentNews}}) {
            search.findViewById(section[0]).performClick();
            assertEquals(View.GONE, search.findViewById(section[1]).getVisibility());
            search.findViewById(section[0]).performClick();
            assertEquals(View.VISIBLE, search.findViewById(section[1]).getVisibility());
        }

        tap(rcGame, 1);
        assertEquals(games.get(1), shadowOf(search).getNextStartedActivity().getStringExtra("itGameId"));
        tap(rcNews, 2);
        assertEquals(link(news.get(2)), shadowOf(search).getNextStartedActivity().getDataString());

        search.findViewById(R.id.btnShowMoreGames).performClick();
        GameListActivity moreGames = Robolectric.buildActivity(GameListActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(search.getString(R.string.str_games) + " : star", moreGames.getSupportActionBar().getTitle());
        until(() -> gameIds(moreGames.findViewById(R.id.rcGame)).equals(games));

        search.findViewById(R.id.btnShowMOreNews).performClick();
        NewsActivity moreNews = Robolectric.buildActivity(NewsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(search.getString(R.string.str_news) + " : star", moreNews.getSupportActionBar().getTitle());
        until(() -> newsIds(moreNews.findViewById(R.id.rcHomeNews)).equals(news));
    }

    @Test
    public void searchShowsEmptySectionsWithoutMatchesAndTheNetworkErrorOfflineUntilRetried() {
        SearchActivity none = search("zzz");
        until(() -> none.findViewById(R.id.layoutEmptyGames).getVisibility() == View.VISIBLE
                && none.findViewById(R.id.layoutEmptyNews).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.btnShowMoreGames).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.btnShowMOreNews).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) none.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity off = search("star");
        idle();
        assertEquals(View.VISIBLE, off.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.layoutMain).getVisibility());
        assertEquals(off.getString(R.string.err_NetworkNotFound), ((TextView) off.findViewById(R.id.txtError)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        off.findViewById(R.id.btnRetry).performClick();
        until(() -> gameIds(off.findViewById(R.id.rcGame)).size() == 5);
        assertEquals(View.GONE, off.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, off.findViewById(R.id.layoutMain).getVisibility());
    }

    @Test
    public void eachQueryIsSavedAsARecentSuggestion() {
        search("garden");
        Uri uri = Uri.parse("content://" + GameSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        until(() -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, " ?", new String[] {"gard"}, null)) {
                return c != null && c.moveToFirst()
                        && "garden".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    // ---- helpers ----

    /** SearchActivity as the system starts it for a query typed in a search field. */
    private static SearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Ids of the items of key, newest (by dateField) first, whose fields contain text ignoring case. */
    private static List<String> matches(String key, String text, String dateField, String... fields) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : DATA.getAsJsonArray(key)) {
            items.add(e.getAsJsonObject());
        }
        items.sort(Comparator.comparing((JsonObject o) -> o.get(dateField).getAsString()).reversed());
        List<String> out = new ArrayList<>();
        for (JsonObject o : items) {
            for (String f : fields) {
                if (o.get(f).getAsString().toLowerCase().contains(text)) {
                    out.add(o.get("_id").getAsString());
                    break;
                }
            }
        }
        return out;
    }

    private static String link(String newsId) {
        for (JsonElement e : DATA.getAsJsonArray("news")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(newsId)) {
                return e.getAsJsonObject().get("link").getAsString();
            }
        }
        throw new AssertionError(newsId);
    }

    private static List<String> gameIds(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (Game g : ((GameAdapter) rv.getAdapter()).getGames()) {
            out.add(g.get_id());
        }
        return out;
    }

    private static List<String> newsIds(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (News n : ((HomeNewsAdapter) rv.getAdapter()).getNewsList()) {
            out.add(n.get_id());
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
    private static void tap(RecyclerView rv, int position) {
        View v = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
