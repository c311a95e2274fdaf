/*
 * Shows a paged list of platforms in a RecyclerView and fetches another page from the platform
 * service each time the user scrolls to the last item. onCreateView restores the offset, end flag,
 * items and scroll state from the bundle, then wires the adapter, the scroll listener and the item
 * clicks. getPlatforms runs the request through Task and, on success, updates the shared
 * platforms, index, isMax and taskIsRunning. showProgress and hideProgress switch between the
 * spinners, the list and the error layout. Tapping an item opens GameListActivity with the Cms for
 * that platform.
 */
package com.garreza.fragment

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.GameListActivity
import com.garreza.adapter.NavPlatformAdapter
import com.garreza.model.Cms
import com.garreza.model.Platform
import com.garreza.model.SavedPlatform
import com.garreza.service.OKPlatformService
import com.garreza.service.interfaces.IPlatformsService
import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class PlatformFragment : Fragment() {
    private val TAG: String = "platformFrag"
    private lateinit var platformService: IPlatformsService
    private lateinit var adapter: NavPlatformAdapter
    private var platforms: MutableList<Platform> = mutableListOf()
    /**
     * Page size sent with each request; a page shorter than this marks the end of the data.
     */
    private val range: Int = 50
    /**
     * Offset for the next request, reset to platforms.size after each page, so after two full
     * pages it is 100.
     */
    private var index: Int = 0
    /**
     * Once true, getPlatforms does nothing; it is saved with the state so a restored fragment does
     * not fetch past the end.
     */
    private var isMax: Boolean = false
    /**
     * True while a request is pending, so the scroll listener does not start a second one.
     */
    private var taskIsRunning: Boolean = false
    private lateinit var layoutManager: LinearLayoutManager

    companion object {
        private const val SAVED_INDEX: String = "savedIndex"
        private const val SAVED_ISMAX: String = "savedIsMax"
        private const val SAVED_PLATFORMS: String = "savedPlatforms"
        private const val SAVED_LAYOUT: String = "savedLayout"

        fun getInstance(): PlatformFragment {
            return PlatformFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_platforms, container, false)

        var savedLayout: Parcelable? = null
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(SAVED_INDEX)
            isMax = savedInstanceState.getBoolean(SAVED_ISMAX)
            // The list comes back wrapped in SavedPlatform because onSaveInstanceState stores it
            // that way as a Serializable.
            platforms = (savedInstanceState.getSerializable(SAVED_PLATFORMS) as SavedPlatform).platforms.toMutableList()
            savedLayout = savedInstanceState.getParcelable(SAVED_LAYOUT)
        }

        platformService = OKPlatformService(context!!)
        adapter = NavPlatformAdapter(context!!, platforms)
        layoutManager = LinearLayoutManager(context!!)

        v.findViewById<RecyclerView>(R.id.rcNavPlatforms).layoutManager = layoutManager
        v.findViewById<RecyclerView>(R.id.rcNavPlatforms).adapter = adapter

        // Runs after the adapter is attached, so the restored position applies to the restored
        // items.
        if(savedLayout != null)
            layoutManager.onRestoreInstanceState(savedLayout)

        // Load the next page once the last item becomes visible
        v.findViewById<RecyclerView>(R.id.rcNavPlatforms).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // With 50 items this fires once position 49 is visible; on an empty list both
                // sides are -1, the RecyclerView value for no position.
                if (layoutManager.findLastVisibleItemPosition() == platforms.size - 1 && !taskIsRunning) {
                    getPlatforms()
                }
            }
        })

        v.findViewById<RecyclerView>(R.id.rcNavPlatforms).addOnItemTouchListener(OnItemTouchListener(context!!, Events.OnItemClickListener { position, _ ->
            val plat = platforms[position]
            val cms = Cms.getByPlatform(plat)
            GameListActivity.start(activity!!, cms)
        }))

        return v
    }

    override fun onResume() {
        super.onResume()
        // Starts the first load; after a restore the list is not empty, so nothing is fetched
        // again.
        if(platforms.isEmpty())
            getPlatforms()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_INDEX, index)
        outState.putBoolean(SAVED_ISMAX, isMax)
        outState.putParcelable(SAVED_LAYOUT, layoutManager.onSaveInstanceState())
        outState.putSerializable(SAVED_PLATFORMS, SavedPlatform(platforms))
    }

    fun getPlatforms() {
        // When offline, hideProgress shows the error layout instead of the list.
        if (!NetworkUtil.isNetworkConnected(context)) {
            hideProgress()
            return
        }

        if (!isMax) {
            showProgress()
            taskIsRunning = true
            Task<List<Platform>>(
                {
                    // Taken before addAll, so a second page of 50 is reported as an insert at 50
                    // with a count of 50.
                    val posInicial = platforms.size
                    val itemCount = it.size
                    platforms.addAll(it)
                    // The result can arrive after the fragment is detached; the data is still
                    // stored, but the views are left untouched.
                    if (isAdded)
                        adapter.notifyItemRangeInserted(posInicial, itemCount)

                    // A page of 37 items is less than 50, so no further request is made.
                    if (it.size < range) {
                        isMax = true
                    }

                    index = platforms.size
                    if (isAdded)
                        hideProgress()
                    taskIsRunning = false
                },
                {
                    // On failure, index and isMax stay the same, and clearing the flag lets the
                    // next scroll retry the same page.
                    Log.e(TAG, it.message, it)
                    if (isAdded)
                        hideProgress()
                    taskIsRunning = false
                }).execute({
                platformService.getPlatforms(index, range)
            })
        }
    }

    fun showProgress() {
        if(!isAdded)
            return

        // An empty list gets the full-screen spinner in place of the list; otherwise the second
        // spinner is shown while the existing items stay visible.
        if(platforms.size <= 0) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).show()
            requireView().findViewById<RecyclerView>(R.id.rcNavPlatforms).visibility = View.GONE
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).show()
        }
        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
    }

    fun hideProgress() {
        if(!isAdded)
            return

        // The list and the error layout follow the connection state at this moment, not whether
        // the request succeeded.
        val isConnected: Boolean = NetworkUtil.isNetworkConnected(context)

        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).hide()
        requireView().findViewById<RecyclerView>(R.id.rcNavPlatforms).visibility = if (isConnected) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = if (!isConnected) View.VISIBLE else View.GONE
    }
}
