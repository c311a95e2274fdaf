/*
 * Implements IAdHelper with every operation empty, so an instance loads and shows nothing. It
 * still carries ad state fields and a Serializable holder for a UnifiedNativeAd. Its companion
 * object holds ad unit id constants that other code can read.
 */
package com.garreza.ads

import android.content.Context
import android.view.View

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.io.Serializable

@Deprecated(message = "removed when gms was updated")
class AdHelper(val context: Context, var defaultAdId: String? = null) : IAdHelper, Serializable {
    private var adIsLoading = false
    var currentAdView : NativeAdView? = null
    var currentNativeAd : UnifiedNativeAd? = null

    override fun hideImages(view: View) {
        // no implementation
    }

    override fun showImages(view: View) {
        // no implementation
    }

    override fun loadAdInBackground() {
        // no implementation
    }

    /**
     * Always false, so callers that check for a loaded ad see none.
     */
    override fun containsAd() : Boolean {
        return false
    }


    companion object {

        const val IS_DEVELOPMENT_ADS = false
        const val DISABLE_ADS = false
        const val DEV_TEST = "ca-app-pub-3940256099942544/1044960115"
        const val DEV_INTERSTITIAL_VIDEO = "ca-app-pub-3940256099942544/1033173712"
        const val HOME_LIST = "YOUR_HOME_LIST_NATIVE_AD_UNIT_ID"
        const val GAMES_LIST = "YOUR_GAMES_LIST_NATIVE_AD_UNIT_ID"
        const val VIDEOS_LIST = "YOUR_VIDEOS_LIST_NATIVE_AD_UNIT_ID"
        const val INTERSTITIAL_VIDEO = "YOUR_INTERSTITIAL_VIDEO_AD_UNIT_ID"
        const val NATIVE2_DEV_TEST = "ca-app-pub-3940256099942544/2247696110"
        private const val SAVED_CURRENT_AD = "SavedNativeAd"

        /**
         * Returns INTERSTITIAL_VIDEO without checking IS_DEVELOPMENT_ADS or the DEV_ ids.
         */
        fun getInterstitialVideoId() : String {
            return INTERSTITIAL_VIDEO
        }

    }

    /**
     * Wraps a possibly null UnifiedNativeAd in a Serializable type. The ad reference is fixed at
     * construction.
     */
    class HolderNativeAd : Serializable {
        val nativeAd : UnifiedNativeAd?
        constructor (nativeAd: UnifiedNativeAd?) {
            this.nativeAd = nativeAd
        }
    }

    private fun getAdId() : String {
        return ""
    }

    override fun loadAd(callBack: (() -> Unit)?) {
        // no implementation
    }

    /**
     * Never calls callback, so a caller waiting on it for a refresh is never notified.
     */
    override fun refreshAdInList(adView: NativeAdView, callback: (() -> Unit)?) {
    }


    override fun destroyAd() {
    }

    private fun populateAdInListView(unifiedNativeAd: UnifiedNativeAd, adView : NativeAdView) {
    }


    override fun prepareAdView(adView: NativeAdView) {
    }

    override fun prepareVideoAdView(adView: NativeAdView) {
    }

    private fun populateShortAd(unifiedNativeAd: UnifiedNativeAd, adView : NativeAdView) {
    }

    private fun populateNormalAd(unifiedNativeAd: UnifiedNativeAd, adView : NativeAdView) {
    }
}
