// Stand-in for the Appodeal SDK's NativeIconView: a plain FrameLayout for the icon slot of a native ad, showing nothing.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeIconView extends FrameLayout {
    public NativeIconView(Context context) {
        super(context);
    }

    public NativeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
