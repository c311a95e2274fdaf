/*
 * Paces interstitial ads with a show counter kept in private shared preferences and compared
 * against the remote maxShowAds value.
 */
package com.garreza.ads

import android.content.Context
import com.garreza.ConfigRemote

class InterstitialAdUtil {
    companion object {

        private const val MAX_SHOWS_WITHOUT_AD = 4
        private const val AD_COUNT = "adCont"
        private const val AD_FILE = "adFile"

        /**
         * The counter wraps after MAX_SHOWS_WITHOUT_AD: from 0 it goes to 1, 2, 3 and 4, and the
         * next call resets it to 0.
         */
        fun registerShowVideo(context: Context) {
            val sh = context.getSharedPreferences(AD_FILE, Context.MODE_PRIVATE)
            var countToShow = sh.getInt(AD_COUNT, 0)
            if (countToShow==MAX_SHOWS_WITHOUT_AD) {
                countToShow = 0
            } else {
                countToShow+=1
            }
            val edit = sh.edit()
            edit.putInt(AD_COUNT, countToShow)
            edit.apply()

        }

        /**
         * With the default of 4, this is true right after the fourth registered show.
         */
        fun isShowAd(context: Context) : Boolean {
            val sh = context.getSharedPreferences(AD_FILE, Context.MODE_PRIVATE)
            val countToShow = sh.getInt(AD_COUNT, 0)
            val maxShow = ConfigRemote.getInt(context,"maxShowAds", MAX_SHOWS_WITHOUT_AD)
            return countToShow == maxShow
        }
    }
}
