/*
 * Robolectric tests of the ad layer: when the interstitial shows, which helper AdFactory builds,
 * the switches that turn ads off, and TwoNetworksAdsAdapter's fallback. Config is written straight
 * into the configRemote preferences, so a test sets keys without a sync. AdFactory is asked again
 * after each change. Fake helpers are dynamic proxies that log each call as name.method into
 * calls. The helpers built by the factory never fill in this setup.
 */
package com.garreza.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import com.garreza.R;
import com.garreza.TestSupport;
import com.google.android.gms.ads.nativead.NativeAdView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Activity activity;
    /**
     * Shared log of fake helper calls and load callbacks; tests clear it between phases.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.backend();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void interstitialComesWhenTheShowCounterEqualsMaxShowAds() {
        config("maxShowAds", "2"); // the counter still runs 0..4, then wraps
        // The index is the counter mod 5; with max 2, indexes 2 and 7 (counter 2) are true and the
        // rest false.
        assertEquals(asList(false, false, true, false, false, false, false, true), shows(8));
    }

    @Test
    public void factoryPicksTheHelperFromConfigAndAdsCanBeTurnedOff() {
        // Before any key is written here, the factory pairs AppOdealAdHelper as primary with
        // AdmobHelper as secondary.
        TwoNetworksAdsAdapter two = (TwoNetworksAdsAdapter) helper();
        assertTrue(two.getPrimaryAdHelper() instanceof AppOdealAdHelper);
        assertTrue(two.getSecondaryAdHelper() instanceof AdmobHelper);
        // Each step keeps the keys written before it, so the order of these checks matters.
        config("useCustomAdapter", "false");
        assertEquals(AppOdealAdHelper.class, helper().getClass());
        config("forceUseAdmobAfter", "1"); // the installed version code is 1
        // With version code 1, value 1 switches to AdmobHelper and value 2 does not.
        assertEquals(AdmobHelper.class, helper().getClass());
        config("forceUseAdmobAfter", "2");
        assertEquals(AppOdealAdHelper.class, helper().getClass());
        config("useAppodeal", "false");
        assertEquals(AdmobHelper.class, helper().getClass());
        // useAdmob true picks AdmobHelper even with useAppodeal back on and forceUseAdmobAfter
        // still 2.
        config("useAppodeal", "true", "useAdmob", "true");
        assertEquals(AdmobHelper.class, helper().getClass());

        // A blockVersion that is not the installed version leaves ads on; disableAd true then
        // turns them off.
        config("blockVersion", "0.9");
        assertFalse(AdFactory.Companion.isDisabled(activity));
        config("disableAd", "true");
        assertTrue(AdFactory.Companion.isDisabled(activity));
        helper().loadAd(() -> { calls.add("callback"); return Unit.INSTANCE; });
        assertEquals(asList("callback"), calls); // disabled: at once, no request
    }

    @Test
    public void twoNetworksFallsBackToTheSecondHelper() {
        // An array so that the proxy sees the later change to it.
        boolean[] firstHasAd = {false};
        TwoNetworksAdsAdapter two = new TwoNetworksAdsAdapter(fake("first", firstHasAd), fake("second", new boolean[] {true}));
        NativeAdView row = (NativeAdView) LayoutInflater.from(activity).inflate(R.layout.adview2, null);
        // True here although only the second helper has an ad.
        assertTrue(two.containsAd());
        two.prepareAdView(row);
        two.refreshAdInList(row, null);
        // With the first helper empty, each call hides its images and goes to the second.
        assertEquals(asList("first.hideImages", "second.prepareAdView", "first.hideImages", "second.refreshAdInList"), calls);
        calls.clear();
        firstHasAd[0] = true;
        two.prepareVideoAdView(row);
        // Once the first helper has an ad it is used and the second gets no call.
        assertEquals(asList("first.showImages", "first.prepareVideoAdView"), calls);

        // the real pair never fills: the row stays hidden; AdMob's "no fill" and Appodeal's failed
        // load each bring the callback, once
        calls.clear();
        IAdHelper real = helper();
        real.loadAd(() -> { calls.add("callback"); return Unit.INSTANCE; });
        TestSupport.waitUntil(() -> calls.size() == 2);
        // Idling after the wait runs any remaining posted work, so a third callback would show in
        // the check.
        ShadowLooper.idleMainLooper();
        assertEquals(asList("callback", "callback"), calls);
        // Forcing the child visible first shows that prepareAdView itself hides it.
        row.getChildAt(0).setVisibility(View.VISIBLE);
        real.prepareAdView(row);
        assertEquals(View.GONE, row.getChildAt(0).getVisibility());
    }

    private IAdHelper helper() {
        return AdFactory.Companion.getGameListAdHelperInstance(activity, true);
    }

    private IAdHelper fake(String name, boolean[] hasAd) {
        // containsAd answers from hasAd[0]; every other method is logged and returns null.
        return (IAdHelper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IAdHelper.class}, (p, m, args) -> {
            if (m.getName().equals("containsAd")) {
                return hasAd[0];
            }
            calls.add(name + "." + m.getName());
            return null;
        });
    }

    /** As ConfigRemote.sync stores it. */
    private void config(String... keyValues) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the next factory call sees the
        // keys.
        SharedPreferences.Editor editor = activity.getSharedPreferences("configRemote", 0).edit();
        // Arguments alternate key and value; an odd count would throw at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    private List<Boolean> shows(int count) {
        List<Boolean> adFirst = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each entry is read before the show is counted, so it holds the counter's value
            // before that show.
            adFirst.add(InterstitialAdUtil.Companion.isShowAd(activity));
            InterstitialAdUtil.Companion.registerShowVideo(activity);
        }
        return adFirst;
    }
}
