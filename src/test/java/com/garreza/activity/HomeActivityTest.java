package com.garreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.FrameLayout;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.fragment.HomeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.bottomNavHome);
        Menu menu = nav.getMenu();
        assertEquals(4, menu.size());
        assertEquals(R.id.navHome_home, menu.getItem(0).getItemId());
        assertEquals(R.id.navHome_category, menu.getItem(1).getItemId());
        assertEquals(R.id.navHome_newTitle, menu.getItem(2).getItemId());
        assertEquals(R.id.navHome_favorite, menu.getItem(3).getItemId());
        assertEquals(R.id.navHome_home, nav.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);
        assertTrue(((FrameLayout) activity.findViewById(R.id.frameLayout)).getChildCount() > 0);
    }
}
