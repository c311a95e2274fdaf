// Stand-in for the Google Mobile Ads (AdMob) SDK's AdError: what an ad that failed to show hands to its callback.
package com.google.android.gms.ads;

public class AdError {
}
