// Stand-in for the Appodeal SDK's NativeAdView: a plain FrameLayout that remembers the asset views registered on it.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View titleView;
    private View descriptionView;
    private NativeIconView nativeIconView;
    private View callToActionView;
    private View providerView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Nothing is played, so the media view is not kept. */
    public void setNativeMediaView(NativeMediaView nativeMediaView) {
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View view) {
        titleView = view;
    }

    public View getDescriptionView() {
        return descriptionView;
    }

    public void setDescriptionView(View view) {
        descriptionView = view;
    }

    public NativeIconView getNativeIconView() {
        return nativeIconView;
    }

    public void setNativeIconView(NativeIconView view) {
        nativeIconView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getProviderView() {
        return providerView;
    }

    public void setProviderView(View view) {
        providerView = view;
    }

    /** No ad is ever loaded, so nothing is bound. */
    public void registerView(NativeAd nativeAd) {
    }
}
