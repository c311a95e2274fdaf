/*
 * Loads native ads from the Google Mobile Ads SDK for one ad unit and binds them into list item
 * views. init sets the test devices and starts the SDK, and getAdId resolves a location's unit ID
 * from remote config. loadAd requests an ad unless ads are disabled, keeps the delivered ad in
 * currentNativeAd, then runs the callback. refreshAdInList later binds that stored ad into a
 * NativeAdView by showing its first child and filling the headline, body, icon, call-to-action and
 * media views.
 */
package com.garreza.ads

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garreza.ConfigRemote
import com.garreza.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Arrays

/**
 * defaultAdID is the unit every request of this instance uses, and context is also used to check
 * whether ads are disabled.
 */
class AdmobHelper(val context: Context,private val defaultAdID: String) : IAdHelper{

    companion object {
        /** Home list ad unit ID */
        const val HOME_LIST_ID = "YOUR_ADMOB_HOME_LIST_ID"

        const val GAME_LIST_ID = "YOUR_ADMOB_GAME_LIST_ID"

        const val NEWS_LIST_ID = "YOUR_ADMOB_NEWS_LIST_ID"

        const val VIDEO_INTERSTITIAL_ID = "YOUR_ADMOB_VIDEO_INTERSTITIAL_ID"

        private const val TAG = "AdmobHelper"

        const val VIDEO_LIST_ID = "YOUR_ADMOB_VIDEO_LIST_ID"

        const val NATIVE_TEST_ID = "ca-app-pub-3940256099942544/2247696110"
        const val INTERSTITIAL_TEST_ID = "ca-app-pub-3940256099942544/1033173712"

        private const val FORCE_USE_TEST_ID = false

        /**
         * The test device list is applied before initializing, so the request configuration is in
         * place for ad requests made after it.
         */
        fun init(context: Context) {
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
                    .build()
            MobileAds.setRequestConfiguration(configuration)

            MobileAds.initialize(context)
        }

        /**
         * For example, GAME_LIST reads the adGameList key with GAME_LIST_ID as the fallback; every
         * enum value has a branch, so the when needs no else.
         */
        fun getAdId(context: Context, location: AdsLocation): String {
            // Remote config key per location, falling back to the built-in ad unit ID
            return when(location) {
                AdsLocation.HOME_LIST -> ConfigRemote.getString(context, "adHomeList", HOME_LIST_ID)
                AdsLocation.GAME_LIST -> ConfigRemote.getString(context, "adGameList", GAME_LIST_ID)
                AdsLocation.NEWS_LIST -> ConfigRemote.getString(context, "adNewsList", NEWS_LIST_ID)
                AdsLocation.VIDEOS_LIST -> ConfigRemote.getString(context, "adVideosList", VIDEO_LIST_ID)
                AdsLocation.INTERSTITIAL -> ConfigRemote.getString(context, "adInterstitialVideo", VIDEO_INTERSTITIAL_ID)
            }
        }
    }

    /**
     * Latest ad delivered by forNativeAd, replaced by each successful load; while it is null the
     * ad views stay collapsed and refreshAdInList draws nothing.
     */
    private var currentNativeAd : NativeAd? = null

    /**
     * Binds the stored ad only when ads are enabled and one has loaded; otherwise the view is left
     * as it is. The child is made visible before the assets are filled in.
     */
    override fun refreshAdInList(adView: NativeAdView, callback: (() -> Unit)?) {
        if (AdFactory.isDisabled(context)) {
            return
        }
        currentNativeAd?.let {

            prepareVideoAdView(adView)
            populateAd(it, adView)
        }
    }

    /**
     * Expects adView to have a child at index 0 holding the ad content; GONE rather than INVISIBLE
     * means an empty ad slot takes no space in the list.
     */
    override fun prepareAdView(adView: NativeAdView) {

        if (currentNativeAd != null) {
            adView.getChildAt(0).visibility = View.VISIBLE
        }else {
            adView.getChildAt(0).visibility = View.GONE
        }
    }


    override fun prepareVideoAdView(adView: NativeAdView) {
        prepareAdView(adView)

    }

    /**
     * When ads are disabled the callback still runs at once, so callers waiting on it can go on;
     * otherwise the listener runs it after the load succeeds or fails.
     */
    override fun loadAd(callBack: (()-> Unit)?) {
       if(!AdFactory.isDisabled(this.context)) {
           makeRequest(callBack)
       } else {
           callBack?.invoke()
       }
    }

    override fun loadAdInBackground() {
        loadAd()
    }

    override fun containsAd(): Boolean {
        return currentNativeAd != null
    }

    override fun destroyAd() {
        currentNativeAd?.destroy()
    }

    /**
     * Layouts without the AdMob media view are left untouched.
     */
    override fun showImages(view: View) {
        val mediaView : View? = view.findViewById(R.id.mediaViewMainAdmob)
        if (mediaView != null) {
            mediaView.visibility = View.VISIBLE
        }
    }

    override fun hideImages(view: View) {
        val mediaView : View? = view.findViewById(R.id.mediaViewMainAdmob)
        if (mediaView != null) {
            mediaView.visibility = View.GONE
        }
    }



    /**
     * The listener only signals completion. The ad itself is delivered through forNativeAd and
     * stored in currentNativeAd.
     */
    private fun makeRequest(callBack: (()-> Unit)?) {
        // The request always uses defaultAdID, not a location ID from getAdId.
        val builder = AdLoader.Builder(context, defaultAdID)
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    // The callback also runs on failure, so the caller is not left waiting.
                    Log.e(TAG, "Failed to load Ad: ${loadError.message}"+", CODE: ${loadError.code}")
                    callBack?.invoke()
                }

                override fun onAdLoaded() {
                    Log.i(TAG, "Ad is loaded")
                    callBack?.invoke()
                }
            })
            .forNativeAd { nativeAd ->
                currentNativeAd = nativeAd
            }
            .build()

        builder.loadAd(AdRequest.Builder().build())
    }

    private fun populateAd(nativeAd: NativeAd?, adView: NativeAdView) {
        if (nativeAd == null) {
            return
        }
        val title = adView.findViewById<TextView>(R.id.txtGameName)
        val summary = adView.findViewById<TextView>(R.id.txtSumary)
        val image = adView.findViewById<ImageView>(R.id.imgGame)
        val callToAction = adView.findViewById<Button>(R.id.btnCalltuAction)
        val frameProvider = adView.findViewById<FrameLayout>(R.id.frameProvider)
        val mediaView : MediaView? = adView.findViewById(R.id.mediaViewMainAdmob)

        // The media view is optional; media content is set only when the ad has some, while the
        // crop scale type and registration happen either way.
        mediaView?.let {
            val mediaContent = nativeAd.getMediaContent()
            if (mediaContent != null) {
                mediaView.setMediaContent(mediaContent)
            }
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            adView.setMediaView(mediaView)
        }


        // Set up the headline, which is required
        title.text = nativeAd.headline
        adView.headlineView = title

        // These assets aren't guaranteed to be in every NativeAd, so make sure you check
        // for null values before trying to use them.
        summary.text = nativeAd.body
        adView.bodyView = summary

        // With no icon in the ad, the image view is cleared but still registered as the icon view.
        nativeAd.icon?.let {
           image.setImageDrawable(it.drawable)

        } ?: image.setImageDrawable(null)
        adView.iconView = image

        callToAction.text = nativeAd.callToAction
        adView.callToActionView = callToAction

        // Associate the NativeAd with the ad view. The native ad view will now handle
        // the sizing and placement of the MediaView for the creative.
        adView.setNativeAd(nativeAd)
    }




}
