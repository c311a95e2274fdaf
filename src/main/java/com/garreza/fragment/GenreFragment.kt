/*
 * Shows a paged list of genres in a RecyclerView and opens a game list for the tapped genre.
 * getGenres fetches pages of up to range items through genreService. Its success callback appends
 * them to genres, moves index to the new list size and sets isMax once a short page arrives.
 * onResume starts the first fetch when the list is empty, and the scroll listener asks for the
 * next page when the last row shows. index, isMax, genres and the layout manager state are saved
 * to the bundle and read back in onCreateView before the adapter is built.
 */
package com.garreza.fragment

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreza.R
import com.garreza.Task
import com.garreza.activity.GameListActivity
import com.garreza.adapter.NavGenreAdapter
import com.garreza.model.Cms
import com.garreza.model.Genre
import com.garreza.model.SavedGenre
import com.garreza.service.OKGenreService
import com.garreza.service.interfaces.IGenreService

import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class GenreFragment : Fragment() {

    private var index: Int = 0
    private var isMax: Boolean = false
    /**
     * The adapter is built over this very list, and getGenres only appends to it, so
     * notifyItemRangeInserted stays in step. Reassigning it after onCreateView would leave the
     * adapter showing the old list.
     */
    private var genres: MutableList<Genre> = mutableListOf()
    /**
     * Page size: each request asks for this many genres, and a reply shorter than this marks the
     * end of the data.
     */
    private val range: Int = 50
    /**
     * Keeps the scroll listener from starting a second request while one is pending.
     */
    private var taskIsRunning: Boolean = false
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var genreService: IGenreService
    private lateinit var adapter: NavGenreAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_genre, container, false)

        // Restored values are read before the adapter is created, so the adapter is built over the
        // restored list. The layout manager state is kept aside until the adapter is attached.
        val state = if (savedInstanceState != null) {

            index = savedInstanceState.getInt(SAVED_INDEX)
            isMax = savedInstanceState.getBoolean(SAVED_ISMAX)
            genres = (savedInstanceState.getSerializable(SAVED_GENRES) as SavedGenre).genres.toMutableList()
            savedInstanceState.getParcelable<Parcelable>(SAVED_LAYOUT)
        } else null


        val context = requireContext()

        genreService = OKGenreService(context)
        adapter = NavGenreAdapter(context, genres)
        layoutManager = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.rcNavGenres).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rcNavGenres).adapter = adapter

        // Applied after the adapter is set, so the saved scroll position refers to rows that
        // exist.
        state?.also {
            layoutManager.onRestoreInstanceState(it)
        }

        view.findViewById<TextView>(R.id.txtError).text = getString(R.string.err_NetworkNotFound)

        // Retry hides the error layout and fetches again only when a network is present; otherwise
        // it only shows a toast.
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            if (NetworkUtil.isNetworkConnected(requireContext())) {
                requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rcNavGenres).visibility = View.VISIBLE
                getGenres()
            } else
                Toast.makeText(requireContext(), R.string.err_NetworkNotFound, Toast.LENGTH_SHORT).show()
        }

        view.findViewById<RecyclerView>(R.id.rcNavGenres).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                val lastItemVisiblePosition = layoutManager.findLastVisibleItemPosition()

                // This holds each time scrolling ends on the last loaded row. taskIsRunning stops
                // repeat calls while a page is in flight, and the isMax check inside getGenres
                // stops them after the final page.
                if (lastItemVisiblePosition == genres.size - 1 &&
                        !taskIsRunning) {

                    getGenres()
                }
            }
        })

        view.findViewById<RecyclerView>(R.id.rcNavGenres).addOnItemTouchListener(
                OnItemTouchListener(context, Events.OnItemClickListener { position, _ ->

                    if (position > -1) {
                        // Only reached for a non-negative position, so the tap maps to a loaded
                        // genre, which is turned into a Cms for GameListActivity.
                        val g: Genre = genres[position]

                        val cms: Cms = Cms.getByGenre(g)

                        GameListActivity.start(requireActivity(), cms)
                    }
                }))

        return view
    }

    override fun onResume() {
        super.onResume()

        // After a restore, genres is already filled, so only a fragment with no data starts the
        // first fetch here.
        if (genres.isEmpty()) {
            getGenres()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(SAVED_INDEX, index)
        outState.putBoolean(SAVED_ISMAX, isMax)
        // layoutManager is lateinit, so this relies on onCreateView having run first.
        outState.putParcelable(SAVED_LAYOUT, layoutManager.onSaveInstanceState())
        outState.putSerializable(SAVED_GENRES, SavedGenre(genres))
    }

    /**
     * Shows a spinner, then requests the next page only when online and not at the end. In the
     * other two cases it goes straight to hideProgress, which shows the error layout when offline.
     */
    fun getGenres() {
        showProgress()

        if (NetworkUtil.isNetworkConnected(context)) {
            if (!isMax) {
                val task = Task(
                        { data: List<Genre> ->

                            val startIndex = genres.size
                            val itemCount = data.size

                            // startIndex is the old size, so with 50 rows loaded and 20 arriving,
                            // rows 50 to 69 are announced as inserted.
                            genres.addAll(data)

                            // The reply can arrive after the fragment is detached; the data is
                            // still appended, but the views are left alone.
                            if (isAdded) {
                                adapter.notifyItemRangeInserted(startIndex, itemCount)
                            }

                            // With range 50, a reply of 50 leaves more to fetch, while a reply of
                            // 12 marks the end, and later calls skip the request.
                            if (data.size < range) {
                                isMax = true
                            }

                            // The next request starts at the count already held, for example
                            // offset 100 after two full pages.
                            index = genres.size

                            if (isAdded)
                                hideProgress()

                            taskIsRunning = false
                        }, { e: Exception ->

                    Log.e(TAG, e.message, e)

                    // On failure nothing is appended and index and isMax stay as they were, so the
                    // next call asks for the same page again.
                    if (isAdded)
                        hideProgress()

                    taskIsRunning = false
                })


                // The flag is set before the work starts and cleared in both callbacks.
                taskIsRunning = true

                task.execute({

                    // Asks the service for range genres starting at offset index.
                    genreService.getGenres(index, range)
                })
            } else {
                hideProgress()
            }
        } else {
            hideProgress()

        }
    }

    /**
     * An empty list gets the full-screen spinner with the list hidden. A filled list keeps its
     * rows visible and shows the smaller progressContent spinner instead.
     */
    fun showProgress() {
        if (!isAdded)
            return

        if (genres.size <= 0) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).show()

            requireView().findViewById<RecyclerView>(R.id.rcNavGenres).visibility = View.GONE
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).show()
        }

        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
    }

    fun hideProgress() {
        if (!isAdded)
            return

        // Network state chooses between the list and the error layout, so an offline call to
        // getGenres ends with the error layout and its retry button showing.
        val isNetworkConnected: Boolean = NetworkUtil.isNetworkConnected(requireContext())

        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).hide()

        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).hide()

        requireView().findViewById<RecyclerView>(R.id.rcNavGenres).visibility = if (isNetworkConnected) View.VISIBLE else View.GONE

        requireView().findViewById<View>(R.id.layoutError).visibility = if (isNetworkConnected) View.GONE else View.VISIBLE
    }

    companion object {

        private val TAG = "GenreFrag"
        /**
         * These keys must match between onSaveInstanceState and onCreateView; changing one loses
         * that value on restore.
         */
        private val SAVED_INDEX: String = "savedIndex"
        private val SAVED_ISMAX: String = "savedIsMax"
        private val SAVED_GENRES: String = "savedPlatforms"
        private val SAVED_LAYOUT: String = "savedLayout"

        fun getInstance(): GenreFragment {

            return GenreFragment()
        }
    }

}
