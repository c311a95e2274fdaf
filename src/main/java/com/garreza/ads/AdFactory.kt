/*
 * Picks the ad helper a screen gets and the ad unit id it uses, from remote config flags with
 * compile-time defaults. Each public get...AdHelperInstance first resolves a list-specific id,
 * then hands off to getAdHelperInstance, which picks AdMob, Appodeal or both combined. useAdMob is
 * checked first in both steps, so turning it on sends a screen to AdMob ids and AdMob helpers.
 * isDisabled combines a remote kill switch with a version-name match.
 */
package com.garreza.ads

import android.app.Activity
import android.content.Context
import android.util.Log

import com.garreza.ConfigRemote
import com.garreza.getVersionCode

class AdFactory {

    companion object {

        /**
         * These are the defaults passed to ConfigRemote for the matching keys. USE_CUSTOM_ADAPTER
         * evaluates to USE_APPODEAL, so it is true here.
         */
        const val USE_ADMOB = false
        const val USE_APPODEAL = true
        const val USE_CUSTOM_ADAPTER = USE_APPODEAL && true
        const val DISABLE_ADS = false

        private var useAdBanner = false

        /**
         * Precedence: if useAdmob is true, the result is AdmobHelper. Otherwise, if useAppodeal is
         * true, the result is a TwoNetworksAdsAdapter pairing Appodeal with AdMob when
         * useCustomAdapter is on, or Appodeal alone when it is off. Otherwise it falls back to
         * AdmobHelper. The banner choice is stored in useAdBanner before the Appodeal check.
         */
        private fun getAdHelperInstance(activity: Activity, adId: String , useBannerAd: Boolean = false) : IAdHelper {
            val context: Context = activity
            return if (useAdMob(context)) {
                AdmobHelper(context, adId)
            } else {
                useAdBanner = useBannerAdWhenAvailable(context, useBannerAd)
                if (useAppodeal(context)) {
                    if (ConfigRemote.getBoolean(context, "useCustomAdapter", USE_CUSTOM_ADAPTER))
                        TwoNetworksAdsAdapter(AppOdealAdHelper(activity), AdmobHelper(context, adId))
                    else {
                        AppOdealAdHelper(activity)
                    }
                } else AdmobHelper(context, adId)
            }
        }

        fun getVideoAdHelperInstance(context: Activity, useBannerAd: Boolean = false) : IAdHelper {
            return getAdHelperInstance(context,
                    idVideosList(context, useBannerAd),
                    useBannerAd)

        }

        fun getNewsAdHelperInstance(context: Activity, useBannerAd: Boolean = false) : IAdHelper {
            return getAdHelperInstance(context,
                    idNewsList(context, useBannerAd),
                    useBannerAd)

        }

        fun getGameListAdHelperInstance(context: Activity, useBannerAd: Boolean = false) : IAdHelper {
            return getAdHelperInstance(context,
                    idGamesList(context, useBannerAd),
                    useBannerAd)

        }

        fun getHomeAdHelperInstance(context: Activity, useBannerAd: Boolean = false) : IAdHelper {
            return getAdHelperInstance(context,
                    idHomeList(context, useBannerAd),
                    useBannerAd)

        }


        /**
         * A nonzero forceUseAdmobAfter switches Appodeal off from that version code onward. With a
         * value of 120, version code 125 returns false, while 119 still follows the useAppodeal
         * flag. A value of 0 turns the cutoff off.
         */
        fun useAppodeal(context: Context) : Boolean {
            val forceUseAdmobAfter = ConfigRemote.getLong(context, "forceUseAdmobAfter", 0)
            val useAdMob = forceUseAdmobAfter != 0L && context.getVersionCode() >= forceUseAdmobAfter
            return ConfigRemote.getBoolean(context, "useAppodeal", USE_APPODEAL ) && !useAdMob
        }

        fun useAdMob(context: Context) : Boolean {
            return ConfigRemote.getBoolean(context, "useAdmob", USE_ADMOB )
        }




        /**
         * Uses the non-short-circuit or, so checkingBlockVersion runs, and may log, even when
         * disableAd is already true.
         */
        fun isDisabled(context: Context) : Boolean {
            return ConfigRemote.getBoolean(context, "disableAd", DISABLE_ADS) or
                    checkingBlockVersion(context)
        }

        /**
         * Ads are blocked only when the versionName matches exactly. Any exception while reading
         * package info or config is logged and treated as not blocked.
         */
        private fun checkingBlockVersion(context: Context): Boolean {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val blockVersion = ConfigRemote.getString(context, "blockVersion", "")
                packageInfo.versionName == blockVersion
            }catch (e: Exception) {
                Log.e("AdFactory", e.message, e)
                false
            }

        }

        /**
         * Paths other than AdMob return a fixed literal id. AdMob ids come from
         * AdmobHelper.getAdId for this list's location.
         */
        private fun idHomeList(context: Context, useBannerAdWhenAvailable: Boolean = false) : String {
            return if (useAdMob(context)) {
                AdmobHelper.getAdId(context, AdsLocation.HOME_LIST)
            } else {
                useBannerAdWhenAvailable(context, useBannerAdWhenAvailable)
                "YOUR_HOME_LIST_AD_UNIT_ID"
            }
        }

        private fun idGamesList(context: Context, useBannerAdWhenAvailable: Boolean = false) : String {
            return if (useAdMob(context)) {
                AdmobHelper.getAdId(context, AdsLocation.GAME_LIST)
            } else {
                useBannerAdWhenAvailable(context, useBannerAdWhenAvailable)
                "YOUR_GAMES_LIST_AD_UNIT_ID"
            }
        }

        private fun idVideosList(context: Context, useBannerAdWhenAvailable: Boolean = false) : String {
            return if (useAdMob(context)) {
                AdmobHelper.getAdId(context, AdsLocation.VIDEOS_LIST)
            } else {
                useBannerAdWhenAvailable(context, useBannerAdWhenAvailable)
                "YOUR_VIDEOS_LIST_AD_UNIT_ID"
            }
        }

        private fun idNewsList(context: Context, useBannerAdWhenAvailable: Boolean = false) : String {
            return if (useAdMob(context)) {
                AdmobHelper.getAdId(context, AdsLocation.NEWS_LIST)
            } else {
                useBannerAdWhenAvailable(context, useBannerAdWhenAvailable)
                "YOUR_NEWS_LIST_AD_UNIT_ID"
            }
        }


        /**
         * Unlike the list ids, the interstitial id involves no banner check.
         */
        fun idInterstitialVideo(context: Context) : String {
            return if (useAdMob(context)) {
                AdmobHelper.getAdId(context, AdsLocation.INTERSTITIAL)
            } else {
                "YOUR_INTERSTITIAL_AD_UNIT_ID"
            }
        }

        private fun useBannerAd(context: Context) : Boolean {
            return ConfigRemote.getBoolean(context, "useBannerAd", false)
        }

        /**
         * True only when the caller asks for a banner and the remote useBannerAd flag also allows
         * it.
         */
        private fun useBannerAdWhenAvailable(context: Context, useWhenAvailable: Boolean = false) : Boolean {
            return useWhenAvailable && useBannerAd(context)
        }

    }
}
