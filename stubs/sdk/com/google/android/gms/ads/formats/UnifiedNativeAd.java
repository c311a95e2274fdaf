// Stand-in for the Google Mobile Ads (AdMob) SDK's old UnifiedNativeAd: only named as a type by the deprecated AdHelper.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
