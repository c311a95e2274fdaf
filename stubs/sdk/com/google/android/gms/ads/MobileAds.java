// Stand-in for the Google Mobile Ads (AdMob) SDK's MobileAds: initialisation that contacts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
