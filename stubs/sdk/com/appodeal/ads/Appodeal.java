// Stand-in for the Appodeal SDK's static Appodeal API: nothing is ever loaded; cache() reports the failure to the callbacks set for that type.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.explorestack.consent.Consent;

import java.util.Collections;
import java.util.List;

/**
 * Ad types are bit masks: INTERSTITIAL and NATIVE are the only ones named by the app, whose
 * initialize mask 579 holds both and whose cache mask 576 holds NATIVE only.
 */
public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int NATIVE = 512;

    private static volatile InterstitialCallbacks interstitialCallbacks;
    private static volatile NativeCallbacks nativeCallbacks;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, Consent consent) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
    }

    /**
     * Reports the failure after this call returns (posted to the main looper), to the callbacks
     * set for each requested type when the posted report runs, so callbacks set right after
     * cache() still hear it.
     */
    public static void cache(Activity activity, final int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((adTypes & INTERSTITIAL) != 0) {
                    InterstitialCallbacks callbacks = interstitialCallbacks;
                    if (callbacks != null) {
                        callbacks.onInterstitialFailedToLoad();
                    }
                }
                if ((adTypes & NATIVE) != 0) {
                    NativeCallbacks callbacks = nativeCallbacks;
                    if (callbacks != null) {
                        callbacks.onNativeFailedToLoad();
                    }
                }
            }
        });
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    /** Always empty: no native ad is ever loaded. */
    public static List<NativeAd> getNativeAds(int count) {
        return Collections.emptyList();
    }

    /** Nothing is loaded, so nothing is shown. */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
