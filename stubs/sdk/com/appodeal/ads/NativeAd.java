// Stand-in for the Appodeal SDK's NativeAd: the assets callers read (no instance is ever loaded).
package com.appodeal.ads;

import android.content.Context;
import android.view.View;

public interface NativeAd {
    String getTitle();

    String getDescription();

    String getCallToAction();

    View getProviderView(Context context);

    void destroy();
}
