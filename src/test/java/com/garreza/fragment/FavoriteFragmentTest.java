package com.garreza.fragment;

import static com.garreza.activity.GameActivityTest.tap;
import static com.garreza.activity.GameActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.firebase.ui.auth.AuthStandInActivity;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.activity.GameActivity;
import com.garreza.activity.GameListActivity;
import com.garreza.activity.HomeActivity;
import com.garreza.adapter.FavoritosAdapter;
import com.garreza.backend.BackendStub;
import com.garreza.model.GameResumed;
import com.garreza.service.OKUserListservice;
import com.garreza.service.OKUserservice;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    private final String email = "fan" + System.nanoTime() + "@example.test";
    private ActivityController<HomeActivity> home;
    private HomeActivity h;

    @Before
    public void setUp() {
        TestSupport.backend();
        // Every test relies on starting on the not-logged-in layouts.
        FirebaseAuth.getInstance().signOut();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        h = home.get();
    }

    @Test
    public void signInAddFromTheGameSeeItInTheTabAndRemoveIt() throws Exception {
        GameActivity.Companion.start(h, "Q90100");
        // start only records the intent on h's shadow; building GameActivity from that intent is
        // what actually launches it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        // A non-empty game name means the game has loaded, so the favourite button is ready.
        TestSupport.waitUntil(() -> text(game, R.id.txtGameName).length() > 0);
        // signed out: the login screen, whose button starts the sign-in stand-in
        game.findViewById(R.id.btnFavorite).performClick();
        TestSupport.waitUntil(() -> game.findViewById(R.id.btnLogar) != null);
        game.findViewById(R.id.btnLogar).performClick();
        signIn(game, "Fan One");
        // The game logs in to the backend after the result and hides this progress when done; the
        // stored user is only checked after that.
        TestSupport.waitUntil(() -> game.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE);
        assertEquals("Fan One", new OKUserservice(game).get(email).getName());
        // The label switching from add to remove shows the favourite was saved.
        toggle(game, R.string.str_addTofavorites, R.string.str_removeFromfavorites);
        game.onBackPressed();

        showTab();
        // The list may not be inflated yet, when cards() is -1, so this waits for exactly one
        // card.
        TestSupport.waitUntil(() -> cards() == 1);
        assertEquals("Fan One", text(h, R.id.txtUserName));
        assertEquals(email, text(h, R.id.txtUserEmail));
        assertEquals("1 " + h.getString(R.string.str_gamesInMyGameList), text(h, R.id.txtMyGameList));
        assertEquals("Q90100", card(0));

        // the card opens its game for result; unfavourited there, its card goes
        tap(h.findViewById(R.id.rcFavoritos), 0);
        // The tap starts the game for result; its intent is kept so the result can be routed back
        // to the tab.
        IntentForResult opened = shadowOf(h).getNextStartedActivityForResult();
        GameActivity again = Robolectric.buildActivity(GameActivity.class, opened.intent).setup().get();
        toggle(again, R.string.str_removeFromfavorites, R.string.str_addTofavorites);
        again.onBackPressed();
        // Home is paused before the result arrives, as on a device while another activity covers
        // it.
        home.pause();
        shadowOf(h).receiveResult(opened.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // The card goes as soon as the result is delivered, before any resume reloads the list.
        assertEquals(0, cards());
        assertEquals("0 " + h.getString(R.string.str_gamesInMyGameList), text(h, R.id.txtMyGameList));
        home.resume();
        TestSupport.waitUntil(() -> h.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theTabSignsInPagesStartsOverWhenTheCountDropsAndLogsOut() {
        // Seeds twelve favourites, Q90110 to Q90121, for this email before anyone signs in.
        OKUserListservice service = new OKUserListservice(RuntimeEnvironment.getApplication());
        for (int i = 10; i < 22; i++) {
            GameResumed g = new GameResumed();
            g.setGameId("Q901" + i);
            service.favorite("seed", email, g);
        }
        showTab();
        TestSupport.waitUntil(() -> h.findViewById(R.id.btnLogar) != null);
        assertEquals(View.GONE, h.findViewById(R.id.layoutIsLogged).getVisibility());
        h.findViewById(R.id.btnLogar).performClick();
        signIn(h, "Fan Two");
        // Twelve are stored but the first page shows ten; the header still counts all twelve.
        TestSupport.waitUntil(() -> cards() == 10);
        assertEquals("Fan Two", text(h, R.id.txtUserName));
        assertEquals("12 " + h.getString(R.string.str_gamesInMyGameList), text(h, R.id.txtMyGameList));
        // The pause and resume fetch the next page, which brings the remaining two.
        home.pause().resume();
        TestSupport.waitUntil(() -> cards() == 12);

        // three removed elsewhere: the next page finds a lower count and the list starts over
        for (int i = 21; i > 18; i--) service.unfavorite(email, "Q901" + i);
        home.pause().resume();
        TestSupport.waitUntil(() -> cards() == 9);
        assertEquals("9 " + h.getString(R.string.str_gamesInMyGameList), text(h, R.id.txtMyGameList));
        // After the restart the list runs from the highest remaining id, Q90118, down to Q90110.
        assertEquals("Q90118", card(0));
        assertEquals("Q90110", card(8));

        h.findViewById(R.id.btnAddNewGames).performClick();
        assertEquals(GameListActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        h.findViewById(R.id.btnLogout).performClick();
        assertEquals(0, cards()); // the signed-out account's cards are not kept for the next one
        home.pause().resume();
        assertEquals(View.VISIBLE, h.findViewById(R.id.layoutNotLogged).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.layoutIsLogged).getVisibility());
    }

    @Test
    public void failedLoginAndListHideTheSpinnerAndAResultForAGameNotHeldChangesNothing() {
        // The stub is started only to get a base URL and is stopped at once, so every request sent
        // there fails.
        BackendStub gone = BackendStub.start(0);
        System.setProperty("garreza.url", gone.getBaseUrl());
        gone.stop();
        try {
            showTab();
            TestSupport.waitUntil(() -> h.findViewById(R.id.btnLogar) != null);
            h.findViewById(R.id.btnLogar).performClick();
            signIn(h, "Fan Three"); // the backend login fails; after a resume, the list request too
            // The first pass sees the failed backend login. The second pass, after a resume, sees
            // the failed list request. Each pass needs the spinner shown, then hidden, plus a
            // server-error toast.
            for (int i = 0; i < 2; i++) {
                if (i > 0) home.pause().resume();
                assertEquals(View.VISIBLE, h.findViewById(R.id.progress).getVisibility());
                TestSupport.waitUntil(() -> h.findViewById(R.id.progress).getVisibility() == View.GONE);
                assertEquals(h.getString(R.string.err_serverError), ShadowToast.getTextOfLatestToast());
                // Clears the toast so the second pass cannot pass on the first pass's message.
                ShadowToast.reset();
            }
        } finally {
            // Restored even when an assertion fails, so later tests reach the working backend.
            System.setProperty("garreza.url", TestSupport.backend().getBaseUrl());
        }
        Fragment tab = h.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // Sends the tab a result as a card's game would, but for a game it holds no card for; the
        // empty list must stay empty.
        tab.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("itGameId", "Q90100"));
        assertEquals(0, cards());
    }

    /** Signs in through the stand-in the activity started, and hands its result back. */
    private void signIn(Activity from, String name) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        AuthStandInActivity auth = Robolectric.buildActivity(AuthStandInActivity.class, started.intent).setup().get();
        View form = auth.getWindow().getDecorView();
        ((EditText) form.findViewWithTag(AuthStandInActivity.TAG_NAME)).setText(name);
        ((EditText) form.findViewWithTag(AuthStandInActivity.TAG_EMAIL)).setText(email);
        form.findViewWithTag(AuthStandInActivity.TAG_CONFIRM).performClick();
        shadowOf(from).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /** Waits for the button to read from, taps it, waits for it to read to. */
    private static void toggle(GameActivity a, int from, int to) {
        // On the from pass it waits for the from label and clicks. On the to pass it only waits,
        // until the change has landed and both spinners are gone.
        for (int label : new int[]{from, to}) {
            TestSupport.waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE
                    && a.findViewById(R.id.progressFavorite).getVisibility() == View.GONE
                    && text(a, R.id.btnFavorite).equals(a.getString(label)));
            if (label == from) a.findViewById(R.id.btnFavorite).performClick();
        }
    }

    private void showTab() {
        ((BottomNavigationView) h.findViewById(R.id.bottomNavHome)).setSelectedItemId(R.id.navHome_favorite);
    }

    private int cards() {
        RecyclerView rv = h.findViewById(R.id.rcFavoritos);
        // -1 rather than 0 when the list view is absent, so a wait for zero cards cannot pass
        // before the tab is shown.
        return rv == null ? -1 : rv.getAdapter().getItemCount();
    }

    private String card(int i) {
        // Reads ids from the adapter's data, so cards scrolled off screen count too.
        return ((FavoritosAdapter) ((RecyclerView) h.findViewById(R.id.rcFavoritos)).getAdapter()).getFavorites().get(i).getGame().getGameId();
    }
}
