// Stand-in for the Appodeal SDK's NativeCallbacks: events of native ad caching and display.
package com.appodeal.ads;

public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeShowFailed(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);

    void onNativeExpired();
}
