package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.R;
import com.garreza.TestSupport;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static final String ID = "Q90100";

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void gameDetailShowsTheGameAndItsVideos() {
        JsonObject data = data(), g = byId(data.getAsJsonArray("games"), ID);
        GameActivity a = open(ID).get();
        TestSupport.waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE);

        String label = g.get("gameLabel").getAsString();
        assertEquals(label, text(a, R.id.txtGameName));
        assertEquals(label, ((CollapsingToolbarLayout) a.findViewById(R.id.collapse)).getTitle().toString());
        assertEquals(g.getAsJsonObject("summaries").get("en").getAsString(), text(a, R.id.txtSumary));
        String pub = g.get("publisher").getAsString();
        assertEquals(byId(data.getAsJsonArray("publishers"), pub).get("pubLabel").getAsString(), text(a, R.id.txtPublisher));
        assertEquals(g.getAsJsonArray("genres").size(), count(a, R.id.rcGenres));
        assertEquals(g.getAsJsonArray("gameModes").size(), count(a, R.id.rcGameMode));
        assertEquals(g.getAsJsonArray("platforms").size(), count(a, R.id.rcPlatform));
        assertEquals(g.getAsJsonArray("devs").size(), count(a, R.id.rcDevs));
        // isPortuguese false: the EN contents, and no language switch
        assertContents(a, g, "en");
        assertEquals(View.GONE, a.findViewById(R.id.layoutLanguage).getVisibility());

        TabLayout tabs = a.findViewById(R.id.tabGame);
        View summary = a.findViewById(R.id.resumo), contents = a.findViewById(R.id.conteudo);
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals(View.GONE, summary.getVisibility());
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, contents.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.frameVideos).getVisibility());
        TestSupport.waitUntil(() -> a.findViewById(R.id.rcVideos) != null
                && ((RecyclerView) a.findViewById(R.id.rcVideos)).getAdapter() != null);
        RecyclerView rv = a.findViewById(R.id.rcVideos);
        java.util.List<JsonObject> videos = new java.util.ArrayList<>();
        data.getAsJsonArray("videos").forEach(v -> {
            if (ID.equals(v.getAsJsonObject().get("gameId").getAsString())) videos.add(v.getAsJsonObject());
        });
        videos.sort((x, y) -> y.get("publishedAt").getAsString().compareTo(x.get("publishedAt").getAsString()));
        // newest first, an ad slot after the first: position 2 is the second newest video
        assertEquals(videos.size() + 1, rv.getAdapter().getItemCount());
        tap(rv, 2);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(videos.get(1).get("videoId").getAsString(), player.getStringExtra(PlayerActivity.IT_VIDEOID));
    }

    @Test
    public void failingLoadShowsItsMessageAndRetryReloads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GameActivity a = open(ID).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutError).getVisibility());
        assertEquals(a.getString(R.string.err_NetworkNotFound), text(a, R.id.txtError));

        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.btnRetry).performClick();
        TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nestScroll).getVisibility());
    }

    @Test
    @Config(qualifiers = "pt")
    public void portugueseOffersTheSwitchAndRedrawsTheContents() {
        JsonObject g = byId(data().getAsJsonArray("games"), ID);
        GameActivity a = open(ID).get();
        TestSupport.waitUntil(() -> text(a, R.id.txtGameName).length() > 0);
        JsonObject contents = g.getAsJsonObject("contents");

        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutLanguage).getVisibility());
        assertEquals("PT(" + contents.getAsJsonArray("pt").size() + ")", text(a, R.id.btnPt));
        assertEquals("EN(" + contents.getAsJsonArray("en").size() + ")", text(a, R.id.btnEn));
        assertEquals(g.getAsJsonObject("summaries").get("pt").getAsString(), text(a, R.id.txtSumary));
        assertContents(a, g, "pt");

        a.findViewById(R.id.btnEn).performClick();
        assertContents(a, g, "en");
        a.findViewById(R.id.btnPt).performClick();
        assertContents(a, g, "pt");
    }

    private static ActivityController<GameActivity> open(String id) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameActivity.Companion.start(from, id);
        return Robolectric.buildActivity(GameActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The contents list shows the titles of that language's list, in order. */
    private static void assertContents(GameActivity a, JsonObject g, String lang) {
        JsonArray list = g.getAsJsonObject("contents").getAsJsonArray(lang);
        RecyclerView rv = a.findViewById(R.id.rcContent);
        assertEquals(list.size(), rv.getAdapter().getItemCount());
        for (int i = 0; i < list.size(); i++) {
            RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(vh, i);
            assertEquals(list.get(i).getAsJsonObject().get("title").getAsString(),
                    ((Button) vh.itemView.findViewById(R.id.btnTitle)).getText().toString());
        }
    }

    static void tap(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View child = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int count(Activity a, int id) {
        return ((RecyclerView) a.findViewById(id)).getAdapter().getItemCount();
    }

    static JsonObject data() {
        return JsonParser.parseReader(new InputStreamReader(
                GameActivityTest.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + id);
    }
}
