/*
 * Drives GameActivity under Robolectric against the local BackendStub and checks what it shows
 * against backend-data.json, the file the stub serves, read here from the test resources. Each
 * test opens the activity the way its own starter does: a plain activity calls
 * GameActivity.Companion.start, and the intent it records is used to build GameActivity. Waits go
 * through TestSupport.waitUntil, which idles the main looper, because results are posted there.
 * Tests that take the server away point garreza.url at a second stub and stop it, then restore the
 * shared stub's URL and sign out in finally, so the tests after them see the usual setup.
 */
package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.backend.BackendStub;
import com.garreza.fragment.VideoFragment;
import com.garreza.model.User;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Game id looked up by _id in backend-data.json; every test opens this one game.
     */
    private static final String ID = "Q90100";

    @Before
    public void setUp() {
        // Starts the shared stub on first use and sets garreza.url before any activity reads it;
        // the Picasso provider is set up again for each test.
        TestSupport.backend();
        // Each test starts signed out; tests that sign in undo it in finally.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void gameDetailShowsTheGameAndItsVideos() {
        JsonObject data = data(), g = byId(data.getAsJsonArray("games"), ID);
        GameActivity a = open(ID);
        // layoutProgress leaving VISIBLE marks the end of the game load, so the fields are read
        // only after it.
        TestSupport.waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE);

        String label = g.get("gameLabel").getAsString();
        assertEquals(label, text(a, R.id.txtGameName));
        assertEquals(label, ((CollapsingToolbarLayout) a.findViewById(R.id.collapse)).getTitle().toString());
        assertEquals(g.getAsJsonObject("summaries").get("en").getAsString(), text(a, R.id.txtSumary));
        // The game holds only the publisher's id; the expected label comes from the publishers
        // list.
        String pub = byId(data.getAsJsonArray("publishers"), g.get("publisher").getAsString()).get("pubLabel").getAsString();
        assertEquals(pub, text(a, R.id.txtPublisher));
        // Parallel arrays: lists[i] is the game's JSON key and views[i] the RecyclerView that must
        // hold one item per entry.
        String[] lists = {"genres", "gameModes", "platforms", "devs"};
        int[] views = {R.id.rcGenres, R.id.rcGameMode, R.id.rcPlatform, R.id.rcDevs};
        for (int i = 0; i < lists.length; i++) {
            assertEquals(g.getAsJsonArray(lists[i]).size(), ((RecyclerView) a.findViewById(views[i])).getAdapter().getItemCount());
        }
        // isPortuguese false: the EN contents, and no language switch
        assertContents(a, g, "en");
        assertEquals(View.GONE, a.findViewById(R.id.layoutLanguage).getVisibility());

        TabLayout tabs = a.findViewById(R.id.tabGame);
        View contents = a.findViewById(R.id.conteudo);
        // Tab 1 keeps the contents view shown; tab 2, the videos tab, hides it.
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, contents.getVisibility());
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, contents.getVisibility());
        // The videos tab builds its view and adapter only once selected, so either may be missing
        // at first.
        TestSupport.waitUntil(() -> a.findViewById(R.id.rcVideos) != null
                && ((RecyclerView) a.findViewById(R.id.rcVideos)).getAdapter() != null);
        RecyclerView rv = a.findViewById(R.id.rcVideos);
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement v : data.getAsJsonArray("videos")) {
            if (ID.equals(v.getAsJsonObject().get("gameId").getAsString())) videos.add(v.getAsJsonObject());
        }
        // Reverse string order of publishedAt gives newest first, given that all dates share one
        // sortable format.
        videos.sort((x, y) -> y.get("publishedAt").getAsString().compareTo(x.get("publishedAt").getAsString()));
        // newest first, an ad slot after the first: position 2 is the second newest video
        assertEquals(videos.size() + 1, rv.getAdapter().getItemCount());
        tap(rv, 2);
        // Robolectric records the started intent instead of launching PlayerActivity; only its
        // class and video extra are checked.
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(videos.get(1).get("videoId").getAsString(), player.getStringExtra(PlayerActivity.IT_VIDEOID));
    }

    @Test
    public void failingLoadShowsItsMessageAndRetryReloads() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Keeps the current network so it can be restored, then makes none active so the load
        // fails on the network check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GameActivity a = open(ID);
        // Checked right after setup with no wait: the offline error is expected at once.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutError).getVisibility());
        assertEquals(a.getString(R.string.err_NetworkNotFound), text(a, R.id.txtError));

        // Back online before the retry, so the reload reaches the stub and fills the game name.
        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.btnRetry).performClick();
        TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.layoutError).getVisibility());
    }

    @Test
    @Config(qualifiers = "pt")
    public void portugueseOffersTheSwitchAndRedrawsTheContents() {
        JsonObject g = byId(data().getAsJsonArray("games"), ID), contents = g.getAsJsonObject("contents");
        GameActivity a = open(ID);
        TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0);

        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutLanguage).getVisibility());
        // Each button carries its language's content count, e.g. PT(3) for three pt entries.
        assertEquals("PT(" + contents.getAsJsonArray("pt").size() + ")", text(a, R.id.btnPt));
        assertEquals("EN(" + contents.getAsJsonArray("en").size() + ")", text(a, R.id.btnEn));
        assertContents(a, g, "pt");
        // Each click must redraw rcContent at once; assertContents reads it with no wait.
        a.findViewById(R.id.btnEn).performClick();
        assertContents(a, g, "en");
        a.findViewById(R.id.btnPt).performClick();
        assertContents(a, g, "pt");
    }

    @Test
    public void favouriteFlagFlipsOnlyWhenTheRequestSucceeds() {
        // A stub of its own, so stopping it leaves the shared one up for the other tests.
        BackendStub other = BackendStub.start(0);
        System.setProperty("garreza.url", other.getBaseUrl());
        try {
            // The nanoTime suffix keeps the e-mail unique, so runs do not share an account.
            FirebaseAuth.getInstance().signInStandIn("Flag", "flag" + System.nanoTime() + "@example.test");
            User user = new User();
            // With a backend id stored, the tap goes straight to the add request, unlike the empty
            // User that signIn saves.
            user.set_id("known");
            user.save(RuntimeEnvironment.getApplication());
            GameActivity a = open(ID);
            // progressFavorite GONE means the favourite check at load is over, so stopping the
            // stub cannot fail it.
            TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0
                    && a.findViewById(R.id.progressFavorite).getVisibility() == View.GONE);
            // With the server stopped the add request fails, and the button must come back still
            // reading add-to-favourites.
            other.stop();
            a.findViewById(R.id.btnFavorite).performClick();
            TestSupport.waitUntil(() -> a.findViewById(R.id.btnFavorite).getVisibility() == View.VISIBLE);
            assertEquals(a.getString(R.string.str_addTofavorites), text(a, R.id.btnFavorite));
        } finally {
            FirebaseAuth.getInstance().signOut();
            System.setProperty("garreza.url", TestSupport.backend().getBaseUrl());
        }
    }

    @Test
    public void videosTabRecreatedBeforeItsVideosArriveLoadsThoseOfTheSameGame() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameActivity.Companion.start(from, ID);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        TestSupport.waitUntil(() -> text(c.get(), R.id.txtGameName).length() > 0);
        ((TabLayout) c.get().findViewById(R.id.tabGame)).getTabAt(2).select();
        // Recreated right after selecting the videos tab, before its videos arrive; the
        // VideoFragment the FragmentManager restores must request them again for ID.
        c.recreate();
        Fragment videos = c.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoFragment).findFirst().get();
        RecyclerView rv = videos.requireView().findViewById(R.id.rcVideos);
        TestSupport.waitUntil(() -> rv.getAdapter() != null);
        int n = 0;
        for (JsonElement v : data().getAsJsonArray("videos")) {
            if (ID.equals(v.getAsJsonObject().get("gameId").getAsString())) n++;
        }
        // All videos of ID plus one ad row.
        assertEquals(n + 1, rv.getAdapter().getItemCount());
    }

    @Test
    public void favouriteTapWithoutABackendIdLogsInFirstThenAdds() {
        try {
            // Signed in, but the saved User has no _id yet.
            signIn();
            GameActivity a = open(ID);
            TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0
                    && a.findViewById(R.id.progressFavorite).getVisibility() == View.GONE);
            a.findViewById(R.id.btnFavorite).performClick();
            // The label turns to remove-from-favourites only after the backend login and then the
            // add request both succeed.
            TestSupport.waitUntil(() -> a.getString(R.string.str_removeFromfavorites).equals(text(a, R.id.btnFavorite)));
        } finally {
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void failedRequestsHideTheirSpinners() {
        BackendStub other = BackendStub.start(0);
        System.setProperty("garreza.url", other.getBaseUrl());
        try {
            signIn();
            GameActivity a = open(ID);
            TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0
                    && a.findViewById(R.id.progressFavorite).getVisibility() == View.GONE);
            other.stop();
            // Tap made with the stub stopped.
            a.findViewById(R.id.btnFavorite).performClick(); // the backend login fails
            TestSupport.waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE);
            assertEquals(View.VISIBLE, a.findViewById(R.id.nestScroll).getVisibility());

            // A second activity opened while the stub is down.
            GameActivity b = open(ID); // the game load and the favourite check fail
            TestSupport.waitUntil(() -> b.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE
                    && b.findViewById(R.id.btnFavorite).getVisibility() == View.VISIBLE);
            // After the failures the spinner is left INVISIBLE and the app bar stays shown beside
            // the error layout.
            assertEquals(View.INVISIBLE, b.findViewById(R.id.layoutProgress).getVisibility());
            assertEquals(View.VISIBLE, b.findViewById(R.id.appbarL).getVisibility());
        } finally {
            FirebaseAuth.getInstance().signOut();
            System.setProperty("garreza.url", TestSupport.backend().getBaseUrl());
        }
    }

    @Test
    public void recreatedBeforeTheGameLoadedRequestsItAgain() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline during setup, so the first instance fails its load before anything is requested.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameActivity.Companion.start(from, ID);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        // Network restored before recreate, so only the recreated instance's own request can fill
        // the game name.
        shadowOf(cm).setActiveNetworkInfo(online);
        c.recreate();
        TestSupport.waitUntil(() -> text(c.get(), R.id.txtGameName).length() > 0);
    }

    /** Signed in, with no backend id stored yet. */
    private static void signIn() {
        // nanoTime keeps each e-mail unique.
        FirebaseAuth.getInstance().signInStandIn("Fav", "fav" + System.nanoTime() + "@example.test");
        // Saves an empty User, so no backend id is stored for this account.
        new User().save(RuntimeEnvironment.getApplication());
    }

    private static GameActivity open(String id) {
        // Same path as the app: start records an intent on a plain activity, and that intent
        // builds GameActivity.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameActivity.Companion.start(from, id);
        return Robolectric.buildActivity(GameActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void assertContents(GameActivity a, JsonObject g, String lang) {
        JsonArray list = g.getAsJsonObject("contents").getAsJsonArray(lang);
        // rcContent is not laid out here, so each row is made by hand: a holder is created and
        // bound for every position and its title compared with the JSON entry.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = ((RecyclerView) a.findViewById(R.id.rcContent)).getAdapter();
        assertEquals(list.size(), adapter.getItemCount());
        for (int i = 0; i < list.size(); i++) {
            // View type 0 for every row, as the contents list has a single row type.
            RecyclerView.ViewHolder vh = adapter.createViewHolder(a.findViewById(R.id.rcContent), 0);
            adapter.bindViewHolder(vh, i);
            assertEquals(list.get(i).getAsJsonObject().get("title").getAsString(), text(vh.itemView, R.id.btnTitle));
        }
    }

    /** Down and up on the item, as the app's OnItemTouchListener reads taps. */
    public static void tap(RecyclerView rv, int position) {
        // A fixed 1080x1920 measure and layout gives the rows bounds, so a holder exists for the
        // position.
        int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        rv.measure(w, View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Null, and so a NullPointerException, when the position does not fit in that height.
        View child = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP 50 ms after DOWN at the same point reads as a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static String text(Object root, int id) {
        // Root may be an Activity or a View; any other object throws ClassCastException.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static JsonObject data() {
        // Parsed again on each call from the same file the stub serves.
        return JsonParser.parseReader(new InputStreamReader(GameActivityTest.class.getResourceAsStream("/backend-data.json"),
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) {
            // First element whose _id equals id; no match fails the test.
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + id);
    }
}
