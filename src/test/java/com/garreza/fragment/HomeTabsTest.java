package com.garreza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.ConfigRemote;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.activity.GameActivity;
import com.garreza.activity.GameListActivity;
import com.garreza.activity.HomeActivity;
import com.garreza.activity.PlayerActivity;
import com.garreza.adapter.CmsCategoryAdapter;
import com.garreza.adapter.HomeNewsAdapter;
import com.garreza.model.Cms;
import com.garreza.model.News;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        // synced as HomeActivity does on start, but first, so lists built now use the served ad spacing
        Application app = RuntimeEnvironment.getApplication();
        ConfigRemote.INSTANCE.sync(app);
        TestSupport.waitUntil(() -> ConfigRemote.INSTANCE.getInt(app, "bigAdsDistance", -1) != -1);
    }

    @Test
    public void featuredRowsPageOpenListsAndGames() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView rc = activity.findViewById(R.id.rcCategory);
        CmsCategoryAdapter adapter = (CmsCategoryAdapter) rc.getAdapter();
        TestSupport.waitUntil(() -> adapter.getItemCount() == 7); // backend-data.json: 7 home categories

        // row 2 is "PC" (12 games): a first page of 10 and a "more" cell
        rc.scrollToPosition(2);
        RecyclerView.ViewHolder h = holder(rc, 2);
        Cms pc = adapter.getItens().get(2);
        assertEquals("PC", ((TextView) h.itemView.findViewById(R.id.txtCategory)).getText().toString());
        RecyclerView row = h.itemView.findViewById(R.id.rcItemCategory);
        assertEquals(11, row.getAdapter().getItemCount());
        // scrolling the row to its end appends the rest of the category
        for (int i = 0; i < 30 && pc.getItems().size() < 12; i++) {
            row.scrollBy(60, 0);
            TestSupport.waitUntil(() -> true);
        }
        TestSupport.waitUntil(() -> row.getAdapter().getItemCount() == 13);
        // an item opens its game; "more" opens the category's game list
        row.scrollToPosition(0);
        tap(row, holder(row, 0).itemView);
        assertEquals(pc.getItems().get(0).getGameId(), next(activity).getStringExtra(GameActivity.IT_GAMEID));
        h.itemView.findViewById(R.id.btnMais).performClick();
        Intent list = next(activity);
        assertEquals(GameListActivity.class.getName(), list.getComponent().getClassName());
        GameListActivity gl = Robolectric.buildActivity(GameListActivity.class, list).setup().get();
        assertEquals("PC", gl.getSupportActionBar().getTitle().toString());

        // at the bottom the header and a page of random games come in
        bottom(rc);
        TestSupport.waitUntil(() -> adapter.getGames().size() == 27);
        // a game past the header and the ads opens the game it shows
        for (int p : new int[]{9, 17}) {
            rc.scrollToPosition(p);
            RecyclerView.ViewHolder g = holder(rc, p);
            tap(rc, g.itemView);
            String id = next(activity).getStringExtra(GameActivity.IT_GAMEID);
            String shown = ((TextView) g.itemView.findViewById(R.id.txtGameName)).getText().toString();
            assertEquals(shown, adapter.getGames().stream().filter(x -> x.get_id().equals(id)).findFirst().get().getGameLabel());
        }
    }

    @Test
    public void videosOpenPlayerAndGame() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabHome)).getTabAt(1).select();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.rcHomeVideos) != null);
        RecyclerView rc = activity.findViewById(R.id.rcHomeVideos);
        // backend-data.json, newest first: vid005stub is 1st, vid014stub (game Q90123) 9th;
        // position 0 is an ad, then 8 videos, an ad at 9, the 9th video at 10
        holder(rc, 1).itemView.findViewById(R.id.imgVideo).performClick();
        assertEquals("vid005stub", next(activity).getStringExtra(PlayerActivity.IT_VIDEOID));
        rc.scrollToPosition(10);
        holder(rc, 10).itemView.findViewById(R.id.btnMore).performClick();
        assertEquals("Q90123", next(activity).getStringExtra(GameActivity.IT_GAMEID));
    }

    @Test
    @Config(qualifiers = "pt")
    public void newsNotificationOpensBrAndRadiosReload() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("itNewsNotification", true).putExtra("itNewsNotificationBR", true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.rcHomeNews) != null);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabHome)).getSelectedTabPosition());
        assertTrue(((RadioButton) activity.findViewById(R.id.rdBr)).isChecked());
        RecyclerView rc = activity.findViewById(R.id.rcHomeNews);
        // backend-data.json: 16 news, 8 of them from the BR channels ch-br-1 and ch-br-2
        assertEquals("[true]", brFlags(rc, 8));
        activity.findViewById(R.id.rdAll).performClick();
        assertEquals("[false, true]", brFlags(rc, 16));
        activity.findViewById(R.id.RdUs).performClick();
        assertEquals("[false]", brFlags(rc, 8));
        // a tap on the first news (after the leading ad), news-03, opens its link
        News first = ((HomeNewsAdapter) rc.getAdapter()).getNewsList().get(0);
        assertEquals("news-03", first.get_id());
        tap(rc, holder(rc, 1).itemView);
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first.getLink(), view.getDataString());
    }

    @Test
    public void videoAndNewsPagesInsertAtTheEndAndTheBottomAsksNoMoreAfterAShortOne() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int[] tab : new int[][]{{1, R.id.rcHomeVideos}, {2, R.id.rcHomeNews}}) {
            // offline the tab shows its error; its retry online then loads the one page (15 videos, 16 news < 25)
            shadowOf(manager).setActiveNetworkInfo(null);
            ((TabLayout) activity.findViewById(R.id.tabHome)).getTabAt(tab[0]).select();
            TestSupport.waitUntil(() -> activity.findViewById(tab[1]) != null);
            RecyclerView rc = activity.findViewById(tab[1]);
            List<String> inserts = new ArrayList<>();
            rc.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int from, int count) {
                    inserts.add(from + "+" + count + "=" + rc.getAdapter().getItemCount());
                }
            });
            shadowOf(manager).setActiveNetworkInfo(online);
            activity.findViewById(R.id.btnRetry).performClick();
            TestSupport.waitUntil(() -> !inserts.isEmpty());
            int n = rc.getAdapter().getItemCount();
            assertEquals("[0+" + n + "=" + n + "]", inserts.toString());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            bottom(rc);
            assertEquals(View.GONE, activity.findViewById(R.id.progressContent).getVisibility());
        }
    }

    /** Once the list holds count news: whether they come from BR channels, as a sorted set. */
    private static String brFlags(RecyclerView rc, int count) {
        HomeNewsAdapter adapter = (HomeNewsAdapter) rc.getAdapter();
        TestSupport.waitUntil(() -> adapter.getNewsList().size() == count);
        Set<Boolean> flags = new TreeSet<>();
        for (News n : adapter.getNewsList()) flags.add(n.getChannel().get_id().startsWith("ch-br-"));
        return flags.toString();
    }

    @Test
    public void featuredPagingEndsWithTheShortPages() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView rc = activity.findViewById(R.id.rcCategory);
        CmsCategoryAdapter adapter = (CmsCategoryAdapter) rc.getAdapter();
        View progress = activity.findViewById(R.id.progressContent);
        // 7 categories is a short page (< 10): the next bottom reached asks for games, not categories
        TestSupport.waitUntil(() -> adapter.getItemCount() == 7);
        bottom(rc);
        TestSupport.waitUntil(() -> adapter.getGames().size() == 27);
        // 30 games: the second page has 3 (< 27), and after it the bottom asks for nothing more
        bottom(rc);
        TestSupport.waitUntil(() -> adapter.getGames().size() == 30);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the delayed hide of the progress
        assertEquals(View.GONE, progress.getVisibility());
        bottom(rc);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void leavingHomeJustAfterGamesArriveKeepsTheAppRunning() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView rc = activity.findViewById(R.id.rcCategory);
        CmsCategoryAdapter adapter = (CmsCategoryAdapter) rc.getAdapter();
        TestSupport.waitUntil(() -> adapter.getItemCount() == 7);
        bottom(rc);
        TestSupport.waitUntil(() -> adapter.getGames().size() == 27);
        // another tab before the delayed scroll after the games runs: it finds the home view gone
        ((TabLayout) activity.findViewById(R.id.tabHome)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.waitUntil(() -> activity.findViewById(R.id.rcHomeVideos) != null);
        assertEquals(null, activity.findViewById(R.id.rcCategory));
    }

    @Test
    public void featuredOfflineShowsErrorAndRetryLoads() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager cm = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        cm.setActiveNetworkInfo(null);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View error = activity.findViewById(R.id.layoutError);
        RecyclerView rc = activity.findViewById(R.id.rcCategory);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, rc.getVisibility());
        assertEquals(activity.getString(R.string.err_NetworkNotFound),
                ((TextView) activity.findViewById(R.id.txtError)).getText().toString());
        // retry while still offline keeps the error; once online it loads the categories
        activity.findViewById(R.id.btnTryAgain).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        cm.setActiveNetworkInfo(online);
        activity.findViewById(R.id.btnTryAgain).performClick();
        TestSupport.waitUntil(() -> rc.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, rc.getVisibility());
    }

    /** Scrolls from the top to the end, so the list really moves and reports it. */
    private static void bottom(RecyclerView rc) {
        rc.scrollToPosition(0);
        TestSupport.waitUntil(() -> rc.canScrollVertically(1));
        rc.scrollBy(0, 100000);
    }

    private static Intent next(HomeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        TestSupport.waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /** A tap as a finger makes it: down and up at the child's centre. */
    private static void tap(RecyclerView rv, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
