/*
 * Shows a grid of videos for one game, fetched by game id or, when the id is empty, by game name.
 * onCreateView builds the grid, wires taps and retry, and reads back any list and scroll position
 * that onSaveInstanceState wrote. onActivityCreated then either attaches an adapter to that
 * restored list or starts a fetch from the ad helper's load callback. A successful fetch replaces
 * the shared video field and adapter, which the tap handler reads to open the player. Every view
 * helper returns early when the fragment is not added, so callbacks that run after detach change
 * nothing on screen.
 */
package com.garreza.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreza.FixedGridLayoutManager
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.PlayerActivity
import com.garreza.adapter.VideoAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.isInstantApp
import com.garreza.model.video.Video
import com.garreza.service.OKVideoService
import com.garreza.service.interfaces.IVideoService
import com.garreza.showInstallPrompt

import java.net.SocketTimeoutException

import util.NetworkUtil
import util.OnItemTouchListener

class VideoFragment : Fragment() {

    /**
     * The loaded list, null until a fetch succeeds or a saved one is restored; taps are ignored
     * while it is null.
     */
    private var video: Video? = null
    internal var videoAdapter: VideoAdapter? = null
    private lateinit var videoService: IVideoService
    private lateinit var adHelper: IAdHelper
    // Kept in the arguments, so a fragment the system recreates still knows its game.
    val gameName get() = requireArguments().getString(ARG_GAME_NAME, "")
    val gameId get() = requireArguments().getString(ARG_GAME_ID, "")
    /**
     * Held as a field so onSaveInstanceState can save its scroll state.
     */
    private lateinit var layoutManager: GridLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_videos, container, false)
        Log.i(TAG, "OnCreate")

        videoService = OKVideoService(context!!)

        // The column count comes from an integer resource, so it can vary with the device
        // configuration.
        layoutManager = FixedGridLayoutManager(context, resources.getInteger(R.integer.gridVideos))

        // Restores both the video list and the scroll position written in onSaveInstanceState
        // under the same keys. The list is null when it had not loaded yet.
        if (bundle != null) {
            video = bundle.getSerializable(SAVED_VIDEOS) as Video?
            layoutManager.onRestoreInstanceState(bundle.getParcelable(SAVED_LAYOUT_MANAGER))
        }

        view.findViewById<RecyclerView>(R.id.rcVideos).layoutManager = layoutManager

        view.findViewById<RecyclerView>(R.id.rcVideos).addOnItemTouchListener(
            OnItemTouchListener(
                context
            ) { itemPosition, _ ->
                if (video != null) {
                    val adapter = videoAdapter!!
                    // Taps on ad cells do nothing.
                    if (!adapter.isAdView(itemPosition)) {

                        if (!context!!.isInstantApp()) {
                            // Adapter positions include ad slots, so shift back to the item index
                            val videoItem = video!!.items[itemPosition - adapter.countAdsBefore(itemPosition)]
                            PlayerActivity.start(activity!!, videoItem.id.videoId)
                        } else {
                            activity!!.showInstallPrompt(16)
                        }

                    }
                }
            })

        // Retry hides the error panel and fetches again; getVideo shows the progress bar itself.
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            hideError()
            getVideo()
        }

        adHelper = AdFactory.getVideoAdHelperInstance(activity!!)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no list yet, the fetch starts only from the callback passed to loadAd, while the
        // progress bar shows in the meantime.
        if (video == null) {
            showProgress()
            adHelper.loadAd {
                getVideo()
            }
        } else {
            // A restored list needs no fetch; the adapter's callback refreshes a single cell by
            // position, and only while the fragment is still added.
            videoAdapter = VideoAdapter(context!!, video!!, adHelper) { notifyPosition ->
                if (isAdded) videoAdapter!!.notifyItemChanged(notifyPosition)
            }
            requireView().findViewById<RecyclerView>(R.id.rcVideos).adapter = videoAdapter
        }
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "OnPause")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // video may be null here, and a null read back in onCreateView makes onActivityCreated
        // fetch again.
        outState.putSerializable(SAVED_VIDEOS, video)
        outState.putParcelable(SAVED_LAYOUT_MANAGER, layoutManager.onSaveInstanceState())
    }

    private fun getVideo() {
        showProgress()

        if (NetworkUtil.isNetworkConnected(context)) {
            // The first lambda receives the loaded list, the second any error; the block passed to
            // execute performs the service call.
            Task<Video>({ video ->
                if (isAdded) {
                    this.video = video
                    videoAdapter = VideoAdapter(context!!, video, adHelper) { notifyPosition ->
                        if (isAdded) videoAdapter!!.notifyItemChanged(notifyPosition)
                    }
                    if (isAdded) {
                        requireView().findViewById<RecyclerView>(R.id.rcVideos).adapter = videoAdapter
                    }
                    hideProgress()
                }
            }, { error ->
                Log.i(TAG, error.message, error)
                hideProgress()
                // Only a socket timeout gets its own message; any other failure shows the generic
                // one.
                if (error is SocketTimeoutException) {
                    showTimeoutError()
                } else {
                    showUnexpectedError()
                }
            }).execute {
                // An empty gameId, the default in getInstance, selects the lookup by name.
                if (gameId.isEmpty()) {
                    videoService.getVideosByGameName(gameName)
                } else {
                    videoService.getVideosByGameId(gameId)
                }
            }
        } else {
            // When offline no request is made; the network error also shows a short toast.
            hideProgress()
            showNetworkError()
        }
    }

    fun showProgress() {
        if (!isAdded) return
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    fun hideProgress() {
        if (!isAdded) return
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
    }

    /**
     * The error panel and the grid swap visibility, so only one of them is visible at a time.
     */
    private fun showError() {
        if (!isAdded) return
        requireView().findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.rcVideos).visibility = View.GONE
    }

    private fun hideError() {
        if (!isAdded) return
        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
        requireView().findViewById<View>(R.id.rcVideos).visibility = View.VISIBLE
    }

    private fun showNetworkError() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.txtError).text = getString(R.string.err_NetworkNotFound)
        showError()
        Toast.makeText(context, R.string.err_NetworkNotFound, Toast.LENGTH_SHORT).show()
    }

    private fun showTimeoutError() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.txtError).text = getString(R.string.err_Timeout)
        showError()
    }

    private fun showUnexpectedError() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.txtError).text = getString(R.string.err_UnexpectedError)
        showError()
    }

    companion object {
        private const val SAVED_VIDEOS = "savedVideos"
        private const val SAVED_LAYOUT_MANAGER = "savedLayoutManager"
        private const val TAG = "FragVideos"
        private const val ARG_GAME_NAME = "gameName"
        private const val ARG_GAME_ID = "gameId"
        /**
         * Both values go into the arguments bundle; leaving gameId at its empty default makes
         * fetches search by name.
         */
        fun getInstance(gameName: String, gameId: String = ""): VideoFragment {
            return VideoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_GAME_NAME, gameName)
                    putString(ARG_GAME_ID, gameId)
                }
            }
        }
    }

}
