/*
 * Shows a grid of home videos that grows one page at a time. getHomeVideos asks the video service
 * for range items starting at index, appends them to homeVideos and tells the adapter which
 * positions were inserted. A scroll listener asks for the next page once the bottom is reached,
 * unless a request is pending (taskIsRunning) or a short page has marked the end (isMax). The
 * list, index, isMax and the layout manager state are saved in onSaveInstanceState and read back
 * in onCreateView, so a recreated fragment keeps its pages and scroll position. Two progress bars
 * and an error panel swap visibility with the list to show loading, network and server states.
 */
package com.garreza.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.FixedGridLayoutManager
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.Task
import com.garreza.adapter.HomeVideoAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.model.HomeVideo
import com.garreza.model.SavedHomeVideos
import com.garreza.service.OKVideoService
import com.garreza.service.interfaces.IVideoService
import com.google.android.material.snackbar.Snackbar
import util.NetworkUtil

class HomeVideosFragment : Fragment() {

    companion object {
        const val TAG = "HomeVideosFrag"
        fun getInstance() = HomeVideosFragment()
        const val INDEX_SAVED = "indexSaved"
        const val IS_MAX_SAVED = "isMaxSaved"
        const val VIDEOS_SAVED = "videosSaved"
        const val LAYOUT_SAVED = "layoutSaved"
    }

    private lateinit var layoutManager: GridLayoutManager
    /**
     * Offset of the next page to request. It is set to homeVideos.size after each successful page,
     * so with full pages of 25 it goes 0, 25, 50.
     */
    private var index = 0
    /**
     * Page size asked of the service. A reply shorter than this marks the end of the list.
     */
    private val range = 25
    /**
     * Set once a page returns fewer than range videos. After that the scroll listener stops asking
     * for more.
     */
    private var isMax = false
    /**
     * Backing list handed to HomeVideoAdapter. getHomeVideos appends to it, and it is the list
     * saved in onSaveInstanceState.
     */
    private val homeVideos = mutableListOf<HomeVideo>()
    private lateinit var videoService: IVideoService
    private lateinit var adapter: HomeVideoAdapter
    private lateinit var adHelper: IAdHelper
    /**
     * True from the start of a request until its success or error lambda runs. The scroll listener
     * checks it so that scrolling does not start a second request while one is pending.
     */
    internal var taskIsRunning = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_home_videos, container, false)

        // Created before the adapter because the adapter receives it as a constructor argument.
        adHelper = AdFactory.getVideoAdHelperInstance(requireActivity(), true)
        adHelper.loadAdInBackground()
        videoService = OKVideoService(requireContext())
        layoutManager = object : FixedGridLayoutManager(context, resources.getInteger(R.integer.gridVideos)) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
        }

        // On recreation, the saved videos, paging state and scroll position are restored before
        // the adapter is built. This way the first layout already shows them and onActivityCreated
        // skips the initial load.
        if (savedInstanceState != null) {
            val savedVideos = savedInstanceState.getSerializable(VIDEOS_SAVED) as SavedHomeVideos
            homeVideos.addAll(savedVideos.data)
            index = savedInstanceState.getInt(INDEX_SAVED)
            isMax = savedInstanceState.getBoolean(IS_MAX_SAVED)
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LAYOUT_SAVED))
        }
        adapter = HomeVideoAdapter(requireActivity(), homeVideos, adHelper)
        view.findViewById<RecyclerView>(R.id.rcHomeVideos).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rcHomeVideos).adapter = adapter
        // Load the next page once the list can no longer scroll down
        view.findViewById<RecyclerView>(R.id.rcHomeVideos).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) returns false when the list is at its bottom edge.
                    if (!view.findViewById<RecyclerView>(R.id.rcHomeVideos).canScrollVertically(
                            1) && !taskIsRunning && !isMax) {
                        getHomeVideos()
                    }
                }
            }
        )

        // Retry clears the cache directory first. It requests the page at the current index only
        // when the network is up; otherwise a snackbar reports it and the error panel stays.
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            OKUtil.clearCacheDir(requireContext())
            if (NetworkUtil.isNetworkConnected(requireContext())) {
                hideErrors()
                getHomeVideos()
            } else {
                Snackbar.make(view, R.string.err_NetworkNotFound, Snackbar.LENGTH_SHORT).show()
            }
        }

        return view
    }

    /**
     * Starts the first load only when nothing was restored, so a recreated fragment does not fetch
     * pages it already shows.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (homeVideos.isEmpty()) {
            loadAdsAndGetVideos()
        }
    }

    /**
     * The keys written here must match the ones onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(VIDEOS_SAVED, SavedHomeVideos(homeVideos))
        outState.putInt(INDEX_SAVED, index)
        outState.putBoolean(IS_MAX_SAVED, isMax)
        outState.putParcelable(LAYOUT_SAVED, layoutManager.onSaveInstanceState())
    }

    /**
     * Shows the network error when offline. When online and attached, it fetches the first page if
     * the list is empty, or only hides the progress if videos are already present.
     */
    fun loadAdsAndGetVideos() {
        if (!NetworkUtil.isNetworkConnected(context)) {
            hideProgress()
            showNetworkError()
        } else {
            if (isAdded) {
                if (homeVideos.isEmpty()) {
                    getHomeVideos()
                } else {
                    hideProgress()
                }
            }
        }
    }

    /**
     * Requests one page of range videos starting at index. The first lambda given to Task handles
     * the returned list and the second handles the failure; execute receives the lambda that calls
     * the service.
     */
    fun getHomeVideos() {
        if (NetworkUtil.isNetworkConnected(context)) {
            adHelper.loadAdInBackground()
            val task = Task<List<HomeVideo>>(
                {
                    // View updates are guarded by isAdded because the reply can arrive after the
                    // fragment has left its activity, while the list and paging state are still
                    // updated.
                    if (isAdded)
                        hideProgress()
                    // Taken before addAll because it depends on the current size. With 25 videos
                    // and 3 ads shown, the new videos and their ads are inserted from position 28.
                    val firstPosition = homeVideos.size + adapter.countAds()
                    homeVideos.addAll(it)
                    val countAdded = adapter.itemCount - firstPosition
                    if (isAdded)
                        adapter.notifyItemRangeInserted(firstPosition, countAdded)
                    // Example: with index 25 and a reply of 10 videos, isMax becomes true and
                    // index becomes 35, so further scrolling loads nothing.
                    if (it.size < range) {
                        isMax = true
                    }
                    index = homeVideos.size
                    taskIsRunning = false
                },
                {
                    if (isAdded) {
                        hideProgress()
                        showServerError()
                    }
                    taskIsRunning = false
                    Log.e(TAG, it.message, it)
                }
            )
            // showProgress reads homeVideos, so the first page shows the full-screen spinner in
            // place of the list. Later pages show the progressContent bar while the items stay
            // visible.
            if (isAdded)
                showProgress()
            taskIsRunning = true
            task.execute(
                {
                    videoService.getHomeVideos(index, range)
                }
            )
        } else {
            showNetworkError()
        }
    }

    fun showProgress() {
        if (homeVideos.isEmpty()) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rcHomeVideos).visibility =
                View.GONE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).show()
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility =
                View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).show()
        }
    }

    /**
     * Shows the list and hides both progress bars, whichever one showProgress used.
     */
    fun hideProgress() {
        requireView().findViewById<RecyclerView>(R.id.rcHomeVideos).visibility =
            View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
            View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility =
            View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).hide()
    }

    /**
     * hideProgress runs first because it makes the list visible. The list is then hidden again
     * behind the error panel.
     */
    fun showNetworkError() {
        hideProgress()
        requireView().findViewById<RecyclerView>(R.id.rcHomeVideos).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text =
            getString(R.string.err_NetworkNotFound)
        requireView().findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError)
            .setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    /**
     * Same layout as showNetworkError, but with the server error text and icon.
     */
    fun showServerError() {
        hideProgress()
        requireView().findViewById<RecyclerView>(R.id.rcHomeVideos).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text =
            getString(R.string.err_serverError)
        requireView().findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError)
            .setImageResource(R.drawable.ic_server_error_content_primary)
    }

    /**
     * Undoes either error panel. The retry button calls it before starting a new request.
     */
    fun hideErrors() {
        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rcHomeVideos).visibility =
            View.VISIBLE
    }
}
