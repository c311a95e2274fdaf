/*
 * Contract shared by the native ad helpers: load an ad, bind it into a NativeAdView list item,
 * toggle its media view, and release it.
 */
package com.garreza.ads

import android.view.View
import com.google.android.gms.ads.nativead.NativeAdView

interface IAdHelper {
    fun prepareAdView(adView: NativeAdView)
    fun prepareVideoAdView(adView: NativeAdView)
    fun loadAd(callBack: (()-> Unit)? = null)
    fun loadAdInBackground()
    fun containsAd() : Boolean
    fun destroyAd()


    fun showImages(view: View)
    fun hideImages(view: View)

    fun refreshAdInList(adView: NativeAdView, callback: (() -> Unit)? = null)
}
