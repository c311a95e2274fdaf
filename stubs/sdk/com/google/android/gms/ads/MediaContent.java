// Stand-in for the Google Mobile Ads (AdMob) SDK's MediaContent: the media of a native ad (none is ever loaded).
package com.google.android.gms.ads;

public interface MediaContent {
}
