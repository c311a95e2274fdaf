/*
 * Shows a paged, endlessly scrolling list of game modes and opens a game list for the one tapped.
 * Pages of up to range items are requested from the game mode service starting at index. Each page
 * is appended to gameModes, the list the adapter was built with, and the adapter is told which
 * range was inserted. Loading starts on resume when the list is empty and again when scrolling
 * reaches the last item; taskIsRunning guards against overlapping loads and isMax stops them. The
 * index, isMax, the list and the scroll position are saved to the Bundle and restored in
 * onCreateView.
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
import com.garreza.adapter.NavGameModeAdapter
import com.garreza.model.Cms
import com.garreza.model.GameMode
import com.garreza.model.SavedGameMode
import com.garreza.service.OKGameModeService
import com.garreza.service.interfaces.IGameModeService
import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class GameModesFragment : Fragment() {
    private lateinit var gameModeService: IGameModeService

    /**
     * Holds every game mode loaded so far, in page order; item clicks index into it by adapter
     * position.
     */
    private var gameModes: MutableList<GameMode>  = ArrayList()

    /**
     * Offset of the next page request; set to gameModes.size after each successful page.
     */
    private var index = 0
    /**
     * Becomes true once a page returns fewer than range items; after that, getGameModes only
     * checks the network.
     */
    private var isMax = false
    private val range = 50

    private lateinit var adapter: NavGameModeAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var taskIsRunning = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gamemode, container, false)

        var state: Parcelable? = null

        // Restored before the adapter is built below, so the adapter receives the restored list
        // rather than the empty initial one.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(SAVED_INDEX)
            isMax = savedInstanceState.getBoolean(SAVED_ISMAX)
            val savedGameMode = savedInstanceState.getSerializable(SAVED_GAMEMODES) as SavedGameMode
            gameModes = savedGameMode.gameModes.toMutableList()
            state = savedInstanceState.getParcelable(SAVED_LAYOUT)
        }

        gameModeService = OKGameModeService(requireContext())
        adapter = NavGameModeAdapter(requireContext(), gameModes)

        layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.rcGameMode).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rcGameMode).adapter = adapter


        // Applied after the adapter is attached, so the saved scroll position lands on the
        // restored items.
        if (state != null) {
            layoutManager.onRestoreInstanceState(state)
        }

        view.findViewById<RecyclerView>(R.id.rcGameMode).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires when the last loaded item is visible; with an empty list both sides are -1
                // (RecyclerView.NO_POSITION), so it fires then too.
                if (layoutManager.findLastVisibleItemPosition() == gameModes.size - 1) {
                    if (!taskIsRunning) {
                        getGameModes()
                    }
                }
            }
        })

        view.findViewById<RecyclerView>(R.id.rcGameMode).addOnItemTouchListener(OnItemTouchListener(requireContext(), Events.OnItemClickListener { position, _ ->
            val gameMode = gameModes[position]
            val cms = Cms.getByGameMode(gameMode)
            GameListActivity.start(requireActivity(), cms)
        }))

        return view
    }

    override fun onResume() {
        super.onResume()

        // Fetches only the first page here; a restored or already filled list is not loaded again.
        if (gameModes.isEmpty())
            getGameModes()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SAVED_INDEX, index)
        outState.putBoolean(SAVED_ISMAX, isMax)
        outState.putParcelable(SAVED_LAYOUT, layoutManager.onSaveInstanceState())
        outState.putSerializable(SAVED_GAMEMODES, SavedGameMode(gameModes))
    }

    fun getGameModes() {
        // When offline, hideProgress shows the error layout in place of the list.
        if (!NetworkUtil.isNetworkConnected(requireContext())) {
            hideProgress()
            return
        }

        if (!isMax) {
            showProgress()
            // The busy flag is raised before the background work starts and cleared in both the
            // success and the failure callback, so a scroll reaching the end while a page is
            // loading does not fetch again.
            taskIsRunning = true
            Task<List<GameMode>>(
                {
                    // Success callback: firstIndex is read before addAll, so with 50 items loaded
                    // and 30 returned, the adapter is told about positions 50 to 79.
                    val firstIndex = gameModes.size
                    val size = it.size
                    gameModes.addAll(it)

                    if (isAdded) {
                        adapter.notifyItemRangeInserted(firstIndex, size)
                    }

                    // A short page marks the end: asking for 50 and getting 30 sets isMax. A full
                    // last page needs one more, empty, request before isMax is set.
                    if (it.size < range) {
                        isMax = true
                    }

                    // start position in next task
                    index = gameModes.size
                    if (isAdded)
                        hideProgress()

                    taskIsRunning = false
                },
                {
                    // Failure callback: index and isMax stay unchanged, so the next scroll to the
                    // end retries the same page.
                    Log.e(TAG, it.message, it)
                    if (isAdded)
                        hideProgress()

                    taskIsRunning = false
                }).execute({
                    gameModeService.getGameModes(index, range)
            })
        }
    }

    fun showProgress() {
        if (!isAdded)
            return

        // The first load replaces the list with the full-screen spinner; later pages keep the list
        // visible and show the smaller progressContent spinner.
        if (gameModes.size <= 0) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).show()

            requireView().findViewById<RecyclerView>(R.id.rcGameMode).visibility = View.GONE
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).show()
        }

        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
    }

    fun hideProgress() {
        if (!isAdded)
            return

        // The connection is checked again here, so the list or the error layout is chosen by the
        // network state when loading ends.
        val isConnected = NetworkUtil.isNetworkConnected(requireContext())

        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).hide()

        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).hide()

        requireView().findViewById<RecyclerView>(R.id.rcGameMode).visibility = if (isConnected) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = if (!isConnected) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TAG = "GameModeFrag"

        /**
         * Bundle keys are shared by onSaveInstanceState and onCreateView, and each value must be
         * written and read under the same key.
         */
        private const val SAVED_INDEX = "savedIndex"
        private const val SAVED_ISMAX = "savedIsMax"
        private const val SAVED_GAMEMODES = "savedGameModes"
        private const val SAVED_LAYOUT = "savedLayout"


        fun getInstance(): GameModesFragment {
            return GameModesFragment()
        }
    }
}
