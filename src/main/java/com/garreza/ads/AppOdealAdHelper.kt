/*
 * Loads Appodeal native ads and binds them into list items that are wrapped in a Google
 * NativeAdView container. init requests a consent update and initializes the SDK with the
 * resulting consent. makeRequest then caches a native ad and stores it in currentNativeAd through
 * global Appodeal callbacks. The companion field staticNativeAd shares the last ad across all
 * instances, so a new helper can show an ad loaded by another one. refreshAdInList binds the ad by
 * pointing the nested Appodeal NativeAdView at the title, description, icon, call-to-action,
 * provider and media views and registering it.
 */
package com.garreza.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.garreza.R
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.NativeIconView
import com.appodeal.ads.NativeMediaView
import com.explorestack.consent.Consent
import com.explorestack.consent.ConsentInfoUpdateListener
import com.explorestack.consent.ConsentManager
import com.explorestack.consent.exception.ConsentManagerException
import com.google.android.gms.ads.nativead.NativeAdView

class AppOdealAdHelper(val activity: Activity) : IAdHelper{

    companion object {
        private val APP_ID = "YOUR_APPODEAL_APP_KEY"

        /**
         * Shared by all instances; refreshAdInList falls back to it when an instance has no ad of
         * its own, and containsAd counts it.
         */
        private var staticNativeAd: NativeAd? = null

        private val TAG = "AppOdealHelper"

        /**
         * The stored consent is read before the update request. If it is non-null, the SDK is
         * initialized with it at once, and the listener initializes again with the updated consent
         * when that arrives. A failed update is only logged.
         */
        fun init(activity: Activity) {

            val consentManager = ConsentManager.getInstance(activity)
            val consent = ConsentManager.getInstance(activity).consent
            consentManager.requestConsentInfoUpdate(
                APP_ID,
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consent: Consent?) {
                        Log.i(TAG, "is null : ${consent == null}")
                        initializeApp(activity, consent)
                    }

                    override fun onFailedToUpdateConsentInfo(e: ConsentManagerException) {
                        Log.e(TAG, e.reason)
                    }
                })
            if (consent == null) {
                return
            }
            initializeApp(activity, consent)
        }

        /**
         * A null consent passes false in place of a Consent object; both paths then start caching.
         */
        fun initializeApp(activity: Activity, consent: Consent?) {
            // Ad type masks: 579 for initialization, 576 for caching
            if (consent != null) {
                //Initialize Appodeal SDK
                Appodeal.initialize(activity, APP_ID, 579, consent)
            } else {
                //Initialize Appodeal SDK
                Appodeal.initialize(activity, APP_ID, 579, false)
            }
            Appodeal.cache(activity, 576)
        }

        /**
         * Only logs when the consent manager answers TRUE; other answers do nothing.
         */
        fun showDialogForm(activity: Activity, consentManager: ConsentManager) {
            val shouldShow = consentManager.shouldShowConsentDialog()
            if (shouldShow == Consent.ShouldShow.TRUE) {
                Log.i(TAG,"shoud show dialog")
            }
        }

    }

    /**
     * Ad owned by this instance, filled by makeRequest or adopted from staticNativeAd.
     */
    private var currentNativeAd: NativeAd? = null

    override fun showImages(view: View) {
        val mediaView: View? = view.findViewById(R.id.mediaViewMainAppOdeal)
        if (mediaView != null && mediaView.visibility != View.VISIBLE) {
            mediaView.visibility = View.VISIBLE
        }
    }

    /**
     * INVISIBLE, unlike GONE in the AdMob helper, keeps the media view's space in the layout; the
     * visibility check skips a redundant set.
     */
    override fun hideImages(view: View) {
        val mediaView: View? = view.findViewById(R.id.mediaViewMainAppOdeal)
        if (mediaView != null && mediaView.visibility != View.INVISIBLE) {
            mediaView.visibility = View.INVISIBLE
        }
    }

    /**
     * An instance without its own ad adopts the shared one first. Once the checks pass, the ad it
     * binds is written back to staticNativeAd so later instances can reuse it.
     */
    override fun refreshAdInList(adView: NativeAdView, callback: (() -> Unit)?) {
        if (currentNativeAd == null) {
            staticNativeAd?.let {
                currentNativeAd = staticNativeAd
            }
        }
        if (currentNativeAd == null || AdFactory.isDisabled(activity)) {
            return
        }
        staticNativeAd = currentNativeAd
        prepareAdView(adView)
        currentNativeAd?.let {
            populateShortAd(it, adView)
        }
    }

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
     * When ads are disabled the callback runs at once; otherwise makeRequest runs it on load, on
     * failure, or right away for an ad that is already cached.
     */
    override fun loadAd(callBack: (()-> Unit)?) {
        if(!AdFactory.isDisabled(activity)) {
            makeRequest(callBack)
        } else {
            callBack?.invoke()
        }
    }

    override fun loadAdInBackground() {
        loadAd()
    }

    /**
     * True when either this instance holds an ad or any helper has left one in staticNativeAd.
     */
    override fun containsAd(): Boolean {
        return currentNativeAd != null || staticNativeAd != null
    }

    override fun destroyAd() {
        currentNativeAd?.destroy()
    }



    /**
     * The callbacks are set on the Appodeal object, not on this instance. The isLoaded check at
     * the end picks up an ad that is already cached. callBack is invoked once the ad is loaded,
     * already cached, or failed to load.
     */
    private fun makeRequest(callBack: (()-> Unit)?) {
        Appodeal.cache(activity,Appodeal.NATIVE)
        Appodeal.setNativeCallbacks(object: NativeCallbacks {
            override fun onNativeLoaded() {
               // getNativeAds(1) is read at index 0 only after isLoaded confirms an ad is ready.
               if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                    currentNativeAd = Appodeal.getNativeAds(1).get(0)
                   staticNativeAd = currentNativeAd
                   callBack?.invoke()
                }
            }

            // The callback also runs on failure, so the caller is not left waiting.
            override fun onNativeFailedToLoad() {
                Log.e(TAG,"Failed to load")
                callBack?.invoke()
            }

            override fun onNativeShown(nativeAd: NativeAd?) {
                Log.e(TAG,"Ad is Shown")
            }

            override fun onNativeShowFailed(nativeAd: NativeAd?) {
                Log.e(TAG,"Failed to show")
            }

            override fun onNativeClicked(nativeAd: NativeAd?) {
            }

            override fun onNativeExpired() {
                Log.e(TAG,"Native expired")
            }

        })
        if (Appodeal.isLoaded(Appodeal.NATIVE)) {
            currentNativeAd = Appodeal.getNativeAds(1).get(0)
            callBack?.invoke()
        }
    }

    private fun populateShortAd(nativeAd: NativeAd?, adView: NativeAdView) {
        if (nativeAd == null) {
            return
        }
        // The outer adView is only a container to find views in; the Appodeal ad view nested in it
        // under this id does the registering.
        val appodealAdView = adView.findViewById<com.appodeal.ads.NativeAdView>(R.id.naviveViewAppodeal)
        val title = adView.findViewById<TextView>(R.id.txtGameName)
        val summary = adView.findViewById<TextView>(R.id.txtSumary)
        val image = adView.findViewById<NativeIconView>(R.id.imgGameAppOdeal)
        val callToAction = adView.findViewById<Button>(R.id.btnCalltuAction)
        val frameProvider = adView.findViewById<FrameLayout>(R.id.frameProvider)
        val mediaView: NativeMediaView? = adView.findViewById(R.id.mediaViewMainAppOdeal)

        // The media view is optional and is attached only when the layout has one.
        mediaView?.let {
            appodealAdView.setNativeMediaView(mediaView)
        }

        // All asset views are attached before registerView below, which ties the ad to this view.
        appodealAdView.titleView = title
        appodealAdView.descriptionView = summary
        appodealAdView.nativeIconView = image
        appodealAdView.callToActionView = callToAction
        appodealAdView.providerView = frameProvider

        // Set up the headline, which is required
        title.text = nativeAd.title
        summary.text = nativeAd.description

        // These assets aren't guaranteed to be in every NativeAd, so make sure you check
        // for null values before trying to use them.
        callToAction.text = nativeAd.callToAction
        // The button is shown again when a view reused for a later ad has one.
        if (nativeAd.callToAction == null || nativeAd.callToAction.isEmpty()) {
            callToAction.visibility = View.GONE
        } else {
            callToAction.visibility = View.VISIBLE
        }

        // frameProvider is cleared first, so a reused view shows only this ad's provider view.
        frameProvider.removeAllViews()
        val providerView = nativeAd.getProviderView(activity)
        if (providerView != null) {
            frameProvider.addView(providerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Associate the NativeAd with the ad view. The native ad view will now handle
        // the sizing and placement of the MediaView for the creative.
        appodealAdView.registerView(nativeAd)
    }

}
