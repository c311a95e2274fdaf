/*
 * Plays one YouTube video full screen, sometimes after an interstitial ad. onCreate reads the
 * video id from the launch intent, then either starts the player at once or goes through loadAd,
 * which picks Appodeal or AdMob. An Appodeal load failure falls back to AdMob. The dismissed,
 * failed and expired ad callbacks call initializeVideo, so the video waits for the ad to finish.
 * initializeVideo registers the showing with InterstitialAdUtil, initializes the player fragment
 * with a remotely configured key, and closes the activity when the video ends.
 */
package com.garreza.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.garreza.ConfigRemote
import com.garreza.R
import com.garreza.ads.AdFactory
import com.garreza.ads.AdmobHelper
import com.garreza.ads.AdsLocation
import com.garreza.ads.InterstitialAdUtil
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment

class PlayerActivity : AppCompatActivity() {
    private lateinit var youTubePlayerFragment: YouTubePlayerFragment
    /**
     * Keeps its initial value when the intent carries no IT_VIDEOID extra.
     */
    private var videoId: String = ""

    /**
     * Holds an AdMob interstitial from onAdLoaded until onAdShowedFullScreenContent clears it, so
     * an ad that has been shown is not shown again.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)


        intent.getStringExtra(IT_VIDEOID)?.let {
            videoId = it
        }

        // Uses the framework fragmentManager because YouTubePlayerFragment is a platform fragment.
        // The cast throws if the layout's playerFragment is another type.
        youTubePlayerFragment = fragmentManager.findFragmentById(R.id.playerFragment) as YouTubePlayerFragment
        // Ads are skipped when they are disabled or when InterstitialAdUtil declines one.
        // Otherwise the video starts only from an ad callback or a load failure.
        if (AdFactory.isDisabled(this) || !InterstitialAdUtil.isShowAd(this)) {
            initializeVideo()
        } else {
            loadAd()
        }
    }

    /**
     * AdMob wins when both flags are set, and it is also the default when neither is set.
     */
    fun loadAd() {
        if (AdFactory.useAdMob(this)) {
            loadAdmob()
        } else if (AdFactory.useAppodeal(this))
            loadAppodealAd()
        else
            loadAdmob()
    }

    fun loadAppodealAd() {
        Appodeal.cache(this, Appodeal.INTERSTITIAL)
        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
                Log.i(TAG, "isLoaded")

                // Shows the ad from this callback only when the load was a precache load.
                if (isPrecache)
                    Appodeal.show(this@PlayerActivity, Appodeal.INTERSTITIAL)
            }

            override fun onInterstitialShown() {
                Log.i(TAG, "onInterstitialShown")
            }

            override fun onInterstitialShowFailed() {
                Log.i(TAG, "onInterstitialShowFailed")
                initializeVideo()
            }

            override fun onInterstitialClicked() {
                Log.i(TAG, "onInterstitialClicked")
            }

            override fun onInterstitialFailedToLoad() {
                Log.i(TAG, "onInterstitialFailedToLoad")
                // A failed Appodeal load hands over to AdMob, whose own failure path starts the
                // video.
                loadAdmob()
            }

            override fun onInterstitialClosed() {
                Log.i(TAG, "onInterstitialClosed")
                initializeVideo()
            }

            override fun onInterstitialExpired() {
                Log.i(TAG, "onInterstitialExpired")
                initializeVideo()
            }

        })
        // If an interstitial is already cached, it is shown right away instead of waiting for
        // onInterstitialLoaded.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL))
            Appodeal.show(this, Appodeal.INTERSTITIAL)
    }

    fun loadAdmob() {

        // This local loadAd shadows the member loadAd. It requests a fresh AdMob interstitial
        // using the ad unit id for the INTERSTITIAL location.
        fun loadAd(){
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this@PlayerActivity,
                AdmobHelper.getAdId(this@PlayerActivity, AdsLocation.INTERSTITIAL),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // Hides the spinner that was made visible before the request was sent.
                        findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd
                        // The callback is attached before show, so that dismissing the ad or
                        // failing to show it still starts the video.
                        mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                initializeVideo()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // An ad that cannot be shown still lets the video start.
                                initializeVideo()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Clearing the reference here means a later loadAdmob call
                                // requests a new ad instead of reshowing this one.
                                mInterstitialAd = null
                            }
                        }

                        // The ad is shown as soon as it loads, so playback begins only after it is
                        // dismissed or fails to show.
                        mInterstitialAd?.show(this@PlayerActivity)

                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error
                        Log.e("ADERROR", "Interstitial Error Code :" + adError.code)
                        // A failed load hides the spinner and goes straight to the video.
                        findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)
                        initializeVideo()
                    }
                })
        }

        // Shows an ad loaded earlier if one is still held. Otherwise it shows the spinner and
        // requests a new ad.
        mInterstitialAd?.show(this) ?: run {
            findViewById<ProgressBar>(R.id.progress).setVisibility(View.VISIBLE)
            loadAd()
        }

    }

    fun initializeVideo() {
        // Registers the showing with InterstitialAdUtil before the player is initialized.
        InterstitialAdUtil.registerShowVideo(this)
        // The player key is read from ConfigRemote under "keyYt".
        youTubePlayerFragment.initialize(
            ConfigRemote.getString(this, "keyYt", ""),
            object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(
                    p0: YouTubePlayer.Provider?, youtubePlayer: YouTubePlayer?, b: Boolean
                ) {
                    youtubePlayer?.setFullscreen(true)
                    youtubePlayer?.setFullscreenControlFlags(2)
                    // Loading starts with the id taken from the intent in onCreate.
                    youtubePlayer?.loadVideo(videoId)
                    youtubePlayer?.setShowFullscreenButton(false)
                    youtubePlayer?.setPlayerStateChangeListener(object:YouTubePlayer.PlayerStateChangeListener{
                        override fun onLoading() {
                        }

                        override fun onLoaded(p0: String?) {
                        }

                        override fun onAdStarted() {
                        }

                        override fun onVideoStarted() {
                        }

                        override fun onVideoEnded() {
                            // Finishing the activity when playback ends returns the user to the
                            // activity that launched it.
                            finish()
                        }

                        override fun onError(p0: YouTubePlayer.ErrorReason?) {
                        }

                    })
                }

                override fun onInitializationFailure(
                    p0: YouTubePlayer.Provider?, youTubeInitializationResult: YouTubeInitializationResult?
                ) {
                    // An initialization failure is only logged, and the activity stays open
                    // without a player.
                    youTubeInitializationResult?.let {
                        Log.i(TAG, it.toString())
                    }
                }
            })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_player, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The settings item is consumed and does nothing.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }

    }

    companion object {
        /**
         * Launch helper that puts the id under IT_VIDEOID, where onCreate reads it.
         */
        fun start(from: Activity, videoId: String) {
            val i = Intent(from, PlayerActivity::class.java)
            i.putExtra(IT_VIDEOID, videoId)
            from.startActivity(i)
        }

        const val IT_VIDEOID = "ItVideos"
        const val TAG = "PlayerAct"
    }
}
