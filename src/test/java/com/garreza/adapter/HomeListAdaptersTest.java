/*
 * Robolectric tests of the home list adapters. Before each test the config is synced from the
 * backend stub, and the test waits until bigAdsDistance reads 8, because every expected ad
 * position below is worked out from that distance. Most tests build an adapter over model objects,
 * then create and bind a holder for each position as RecyclerView would. They check view types, ad
 * slots and bound text. One test attaches CmsCategoryAdapter to a laid-out RecyclerView to drive
 * paging and taps in the nested category row.
 */
package com.garreza.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.ConfigRemote;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.ads.AdFactory;
import com.garreza.model.Cms;
import com.garreza.model.Dev;
import com.garreza.model.Game;
import com.garreza.model.Image;
import com.garreza.model.ItemCms;
import com.garreza.model.News;
import com.garreza.model.NewsChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ad slots and position mapping of the home lists, with the served bigAdsDistance (8); row rebinds. */
@RunWith(RobolectricTestRunner.class)
public class HomeListAdaptersTest {

    /**
     * Host for inflating rows; parent is a RecyclerView with a linear layout manager, so holders
     * are created with a real parent.
     */
    private Activity activity;
    private RecyclerView parent;

    @Before
    public void setUp() {
        TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        // The sync finishes in the background, so the next line polls until the served 8 replaces
        // the -1 fallback.
        ConfigRemote.INSTANCE.sync(app);
        TestSupport.waitUntil(() -> ConfigRemote.INSTANCE.getInt(app, "bigAdsDistance", -1) == 8);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Test
    public void cmsCategoryAdapterPlacesRowsAdHeaderAndGames() {
        List<Cms> cms = Arrays.asList(new Cms(), new Cms(), new Cms());
        for (int i = 0; i < 3; i++) cms.get(i).setName("Category " + i);
        // The adapter reads this same list, so adding games later changes its count without
        // building a new adapter.
        List<Game> games = new ArrayList<>();
        CmsCategoryAdapter adapter = new CmsCategoryAdapter(activity, cms, games,
                AdFactory.Companion.getHomeAdHelperInstance(activity, true), p -> null);
        // no games yet: only the category rows
        assertEquals(3, adapter.getItemCount());
        // Type 1 is a category row; with no games there is neither an ad nor a header.
        for (int p = 0; p < 3; p++) assertEquals(1, adapter.getItemViewType(p));

        for (int i = 0; i < 20; i++)
            games.add(new Game("g" + i, "Game " + i, "", null, null, null, null, null, null, null, null, null));
        // rows 0-2, big ad 3, header 4, games from 5 with an ad every 8 after the header (12, 20)
        List<Integer> ads = Arrays.asList(3, 12, 20);
        int nextGame = 0;
        // Expected count is 3 categories + 1 header + 20 games + 3 ads = 27: games 0-6 at 5-11,
        // games 7-13 at 13-19 and games 14-19 at 21-26.
        for (int p = 0; p < adapter.getItemCount(); p++) {
            int type = adapter.getItemViewType(p);
            RecyclerView.ViewHolder h = adapter.onCreateViewHolder(parent, type);
            adapter.onBindViewHolder(h, p);
            // Every position is checked for isAdView, so an extra or missing ad anywhere fails
            // with its position.
            assertEquals("ad at " + p, ads.contains(p), adapter.isAdView(p));
            if (p < 3) {
                assertEquals(1, type);
                assertEquals(cms.get(p).getName(), text(h, R.id.txtCategory));
            } else if (ads.contains(p)) {
                // Type 4 is the ad slot and type 3 the games header; their holders are bound like
                // the others.
                assertEquals(4, type);
            } else if (p == 4) {
                assertEquals(3, type);
            } else {
                // game rows show the games in order, none skipped or repeated
                assertEquals(2, type);
                // nextGame moves only on game rows, so an ad slot that took a game's place would
                // show a wrong label.
                assertEquals(games.get(nextGame++).getGameLabel(), text(h, R.id.txtGameName));
            }
        }
        assertEquals(games.size(), nextGame); // the last game has its row too
    }

    @Test
    public void homeNewsAdapterLeadsWithAnAdAndOneAfterEveryEightNews() {
        List<News> news = new ArrayList<>();
        NewsChannel ch = new NewsChannel("c", "Channel", null);
        for (int i = 0; i < 17; i++) news.add(new News("n" + i, "News " + i, "d", "l" + i, new Date(), ch, null));

        HomeNewsAdapter withAds = new HomeNewsAdapter(activity, news,
                AdFactory.Companion.getNewsAdHelperInstance(activity, true), p -> null);
        // 17 news with ads at 0, 9 and 18: news 0-7 at 1-8, news 8-15 at 10-17 and news 16 at 19,
        // giving 20 rows.
        assertEquals(17 + 3, withAds.getItemCount());
        List<Integer> ads = Arrays.asList(0, 9, 18);
        int next = 0;
        for (int p = 0; p < withAds.getItemCount(); p++) {
            assertEquals("ad at " + p, ads.contains(p), withAds.isAdView(p));
            if (!ads.contains(p)) {
                RecyclerView.ViewHolder h = withAds.onCreateViewHolder(parent, withAds.getItemViewType(p));
                withAds.onBindViewHolder(h, p);
                // The expected news comes from the running counter, not from the position, so each
                // ad slot must shift the rest by one.
                assertEquals(news.get(next++).getTitle(), text(h, R.id.txtTitleNews));
            }
        }
        assertEquals(17, next);

        // without an ad helper the positions are the news indexes
        HomeNewsAdapter noAds = new HomeNewsAdapter(activity, news, null, p -> null);
        assertEquals(17, noAds.getItemCount());
        // Position 0 and the count before 9 are probed where the list above has ads, so the helper
        // alone decides whether slots exist.
        assertFalse(noAds.isAdView(0));
        assertEquals(0, noAds.countAdsBefore(9));
        // and an empty list has no ad either
        assertEquals(0, new HomeNewsAdapter(activity, new ArrayList<>(), withAds.getAdHelper(), p -> null).getItemCount());
    }

    @Test
    public void categoryRowPagesIntoItsOwnCategoryAndDropsTapsAtAnUnknownPosition() {
        List<Cms> cms = Arrays.asList(new Cms(), new Cms());
        // Category 0 gets 3 items and category 1 gets 5 (3 + 2 * i), so a page added to the wrong
        // one shows in the counts.
        for (int i = 0; i < 2; i++) for (int n = 0; n < 3 + 2 * i; n++) cms.get(i).getItems().add(new ItemCms());
        CmsCategoryAdapter adapter = new CmsCategoryAdapter(activity, cms, new ArrayList<>(),
                AdFactory.Companion.getHomeAdHelperInstance(activity, true), p -> null);
        // pages holds the callbacks handed to onScrollItem, so the test decides when a page comes
        // back; calls logs both game taps and nested inserts.
        List<Function1<? super List<ItemCms>, Unit>> pages = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        adapter.onScrollItem((id, page, result) -> { pages.add(result); return Unit.INSTANCE; });
        adapter.onSelectGame(id -> { calls.add(id); return Unit.INSTANCE; });
        // The adapter is attached in a window so rows are laid out and have real children to
        // scroll and touch.
        activity.setContentView(parent);
        parent.setAdapter(adapter);
        TestSupport.waitUntil(() -> parent.findViewHolderForAdapterPosition(0) != null);
        CmsCategoryAdapter.ViewHolder h = (CmsCategoryAdapter.ViewHolder) parent.findViewHolderForAdapterPosition(0);
        RecyclerView row = h.getRcItemCategory();
        // Scrolls the nested row 30 px on each poll until it asks for a page.
        TestSupport.waitUntil(() -> { row.scrollBy(30, 0); return !pages.isEmpty(); });

        // the row is rebound to the next category before the first one's page comes back
        adapter.onBindViewHolder(h, 1);
        // Any insert into the nested row's adapter lands in calls, which must stay empty, so the
        // late page must not be inserted into a row that now shows another category.
        row.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                calls.add("inserted " + start);
            }
        });
        // The late page adds its 2 items to category 0 (3 + 2 = 5) while category 1 keeps its 5,
        // so the result follows the category that asked.
        pages.get(0).invoke(Arrays.asList(new ItemCms(), new ItemCms()));
        assertEquals(5, cms.get(0).getItems().size());
        assertEquals(5, cms.get(1).getItems().size());

        // a tap while the outer list waits for its layout after a change finds no row position
        TestSupport.waitUntil(() -> row.getChildCount() > 0);
        adapter.notifyDataSetChanged();
        View item = row.getChildAt(0);
        // Taps the centre of the first nested item with a down and an up 50 ms apart.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Empty: the tap did not reach onSelectGame and the late page caused no insert.
        assertEquals(new ArrayList<>(), calls);
    }

    @Test
    public void devRowShowsItsImageAfterARowWithoutAndContentsMayBeEmpty() {
        // The dev without an image is bound first into the same holder, so the check shows the
        // image view becomes visible again on rebind.
        Dev withImage = new Dev("d1", "Dev 1", Collections.singletonMap(Image.SIZE_320.getSize(), "http://localhost/d1.png"));
        DevAdapter devs = new DevAdapter(activity, Arrays.asList(new Dev("d0", "Dev 0", null), withImage));
        DevAdapter.ViewHolder h = devs.onCreateViewHolder(parent, 0);
        devs.onBindViewHolder(h, 0);
        devs.onBindViewHolder(h, 1);
        assertEquals(View.VISIBLE, h.getImgDev().getVisibility());

        assertEquals(0, new ContentAdapter(activity, new ArrayList<>()).getItemCount());
    }

    /**
     * Reads the text of the TextView with this id in the bound row.
     */
    private static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }
}
