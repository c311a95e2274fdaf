/*
 * Robolectric tests of the home screen against the backend stub that TestSupport.backend sets up.
 * The first test launches HomeActivity and checks the four bottom tabs, which one is selected, and
 * that a HomeFragment has put its view into the frame. The second selects home tab 1 and recreates
 * the activity to check that the selection comes back. It then switches to favorites and checks
 * that no home tab fragment is left.
 */
package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.fragment.CmsHomeFragment;
import com.garreza.fragment.HomeFragment;
import com.garreza.fragment.HomeVideosFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void launchShowsBottomNavigationAndHomeTab() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work posted to the main thread during start-up, such as a pending fragment commit,
        // before anything is read.
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.bottomNavHome);
        Menu menu = nav.getMenu();
        // The menu order is checked position by position, so moving a tab fails here.
        assertEquals(4, menu.size());
        assertEquals(R.id.navHome_home, menu.getItem(0).getItemId());
        assertEquals(R.id.navHome_category, menu.getItem(1).getItemId());
        assertEquals(R.id.navHome_newTitle, menu.getItem(2).getItemId());
        assertEquals(R.id.navHome_favorite, menu.getItem(3).getItemId());
        assertEquals(R.id.navHome_home, nav.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);
        // A child in the frame shows that the fragment built its view, and not only that the
        // manager holds it.
        assertTrue(((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildCount() > 0);
    }

    @Test
    public void homeTabsComeBackWithTheHomeScreenAndGoWithIt() {
        // Keeps the controller rather than the activity, because recreate swaps the instance and
        // c.get() then returns the new one.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabLayout) c.get().findViewById(R.id.tabHome)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // recreate goes through saved state, so the selected tab being 1 afterwards can only come
        // from that state.
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((TabLayout) c.get().findViewById(R.id.tabHome)).getSelectedTabPosition());
        assertTrue(c.get().findViewById(R.id.rcHomeVideos) != null);
        ((BottomNavigationView) c.get().findViewById(R.id.bottomNavHome)).setSelectedItemId(R.id.navHome_favorite);
        ShadowLooper.idleMainLooper();
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // The fragment's class name is the failure message, so a leftover fragment is named in
            // the report.
            assertFalse(f.getClass().getName(), f instanceof HomeVideosFragment || f instanceof CmsHomeFragment);
        }
    }
}
