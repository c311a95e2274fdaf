/*
 * Robolectric tests of the video player screen against the backend stub. The first test opens
 * PlayerActivity five times, as a list tap would. It checks that the YouTube fragment loads the
 * video during create until the interstitial counter reaches maxShowAds, and after the ad attempt
 * on that show. The second test reads the config the stub serves and waits for HomeActivity's sync
 * to store it. It checks that the player uses the synced key, and that adding and then dropping
 * blockVersion turns ads off and back on at the following syncs.
 */
package com.garreza.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import com.garreza.ConfigRemote;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.ads.AdFactory;
import com.garreza.backend.BackendStub;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void playerLoadsTheVideoAtOnceAndAfterTheInterstitialOnTheFifthShow() {
        TestSupport.backend();
        // The show counter carries over between passes, so the first four opens load at once and
        // only the fifth meets the interstitial.
        for (int show = 0; show < 5; show++) {
            String id = "video-" + show;
            PlayerActivity player = open(id);
            YouTubePlayerFragment fragment = fragment(player);
            if (show < 4) {
                assertEquals(id, fragment.getStandInPlayer().getLoadedVideoId());
            } else {
                // the counter equals maxShowAds (4): the interstitial is tried first, no fill, then the video
                assertNull(fragment.getStandInPlayer());
                // Polls until the failed ad attempt hands over and the player exists.
                TestSupport.waitUntil(() -> fragment.getStandInPlayer() != null);
                assertEquals(id, fragment.getStandInPlayer().getLoadedVideoId());
                assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility()); // the ad's loader is gone
                // clickMenuItem returns true only when the activity handles action_settings, so
                // the menu must still work after the ad flow.
                assertTrue(shadowOf(player).clickMenuItem(R.id.action_settings));
            }
        }
    }

    @Test
    public void syncedConfigChangesWhatTheAppReads() throws Exception {
        BackendStub backend = TestSupport.backend();
        String keyYt;
        // The expected key is read from the stub itself, so the test does not hard-code it.
        try (Reader in = new InputStreamReader(new URL(backend.getBaseUrl() + "/config?rrdsc2=true").openStream(), UTF_8)) {
            keyYt = JsonParser.parseReader(in).getAsJsonObject().get("keyYt").getAsString();
        }
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls until the sync started by HomeActivity has stored the served key in place of the
        // empty default.
        TestSupport.waitUntil(() -> keyYt.equals(ConfigRemote.INSTANCE.getString(home.get(), "keyYt", "")));
        assertEquals(keyYt, fragment(open("video-k")).getDeveloperKey());

        // a key the server adds counts after the next sync (onStart); once dropped, its default is back
        String installed = home.get().getPackageManager().getPackageInfo(home.get().getPackageName(), 0).versionName;
        backend.putConfig("blockVersion", installed);
        try {
            home.pause().stop().restart();
            TestSupport.waitUntil(() -> AdFactory.Companion.isDisabled(home.get()));
        } finally {
            // Runs in finally so the stub stops serving blockVersion even if the wait above times
            // out.
            backend.putConfig("blockVersion", null);
        }
        // A second onStart syncs again, now without blockVersion, so ads must come back on.
        home.stop().restart();
        TestSupport.waitUntil(() -> !AdFactory.Companion.isDisabled(home.get()));
    }

    /** As the lists do: PlayerActivity.start, then the activity it started (created only). */
    private static PlayerActivity open(String videoId) {
        // A plain created Activity is enough as the caller, because Robolectric records the intent
        // it starts instead of launching it.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        PlayerActivity.Companion.start(from, videoId);
        // Building from the recorded intent gives the player the extras that start put in it, such
        // as the video id.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(from).getNextStartedActivity()).create().get();
    }

    private static YouTubePlayerFragment fragment(PlayerActivity player) {
        // The player fragment lives in the platform fragment manager, not the support one.
        return (YouTubePlayerFragment) player.getFragmentManager().findFragmentById(R.id.playerFragment);
    }
}
