/*
 * Shows a paged grid of games with ads mixed in, fetching pages of 25 from OKGameService each time
 * the user scrolls to the bottom. onCreateView restores the saved offset, end flag, loaded games
 * and scroll state, then wires the adapter, grid layout, click, scroll and retry listeners, and
 * onActivityCreated starts the first load. getGames appends each page to the games list that was
 * handed to the adapter and tells the adapter which range was inserted. taskIsRunning and isMax
 * gate further requests, while the progress and error helpers switch visibility among the list,
 * two progress bars and the error layout.
 */
package com.garreza.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreza.OKUtil
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.GameActivity
import com.garreza.activity.GameAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.model.Game
import com.garreza.model.SavedGames
import com.garreza.service.OKGameService
import com.garreza.service.interfaces.IGameService
import com.google.android.material.snackbar.Snackbar

import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class GamesRecentsFragment : Fragment() {
    /**
     * Set once a page returns fewer than range games; after that getGames sends no request and
     * only hides progress. Saved and restored with the instance state.
     */
    private var isMax = false
    /**
     * Offset passed to the service; after each page it is set to games.size, so the next request
     * starts right after the last loaded game.
     */
    private var index = 0
    /**
     * Page size for each request; a shorter page marks the end of the list.
     */
    private val range = 25
    /**
     * True from the start of a request until its success or error callback runs, so repeated
     * scroll events at the bottom don't start parallel requests.
     */
    private var taskIsRunning = false
    /**
     * Loaded games in order, without ads; replaced from saved state before the adapter is built,
     * then grown in place by getGames.
     */
    private var games = mutableListOf<Game>()
    /**
     * These are assigned in onCreateView, so getGames and onSaveInstanceState must not run before
     * it.
     */
    private lateinit var adapter: GameAdapter
    private lateinit var gameService: IGameService
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adHelper: IAdHelper

    companion object {
        /**
         * Bundle keys written by onSaveInstanceState and read back in onCreateView.
         */
        private const val SAVED_GAMES = "savedGames"
        private const val SAVED_INDEX = "savedIndex"
        private const val SAVED_ISMAX = "savedIsMax"
        private const val SAVED_LAYOUT = "savedLayout"
        private const val TAG = "Recent List"

        fun getInstance(): GamesRecentsFragment {
            return GamesRecentsFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.activity_main, container, false)
        // Created before the adapter because the adapter takes it; ad loading starts here and
        // again before each page request.
        adHelper = AdFactory.getGameListAdHelperInstance(requireActivity(), true)
        adHelper.loadAdInBackground()
        var layoutState: Parcelable? = null
        // On recreation the list resumes where it was; onActivityCreated still calls getGames,
        // which then continues from the restored index rather than from zero.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(SAVED_INDEX)
            isMax = savedInstanceState.getBoolean(SAVED_ISMAX)
            // The cast relies on onSaveInstanceState having stored a SavedGames under this key,
            // which it does on every save.
            val savedGames = savedInstanceState.getSerializable(SAVED_GAMES) as SavedGames
            games = savedGames.games.toMutableList()
            layoutState = savedInstanceState.getParcelable(SAVED_LAYOUT)
        }

        rootView.findViewById<Toolbar>(R.id.appbar).visibility = View.GONE

        gameService = OKGameService(requireContext())
        // The callback receives an adapter position and refreshes just that item, only while the
        // fragment is attached.
        adapter = GameAdapter(
                requireContext(), games, adHelper
        ) { pos: Int ->
            if (isAdded) {
                adapter.notifyItemChanged(pos)
            }
        }
        // Column count comes from resources; this layout manager refuses horizontal scrolling.
        layoutManager = NoHorizontalScrollGridLayoutManager(
                requireContext(),
                resources.getInteger(R.integer.maxQtdCol)
        )
        // Every position spans the same number of columns, so items per row is maxQtdCol divided
        // by spanGridLayout; for example 4 columns with a span of 2 give 2 items per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return resources.getInteger(R.integer.spanGridLayout)
            }
        }
        rootView.findViewById<RecyclerView>(R.id.rcGame).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rcGame).adapter = adapter
        //Desabilita animacao padrao do recyclerview ao atualizar
        rootView.findViewById<RecyclerView>(R.id.rcGame).itemAnimator!!.changeDuration = 0
        rootView.findViewById<RecyclerView>(R.id.rcGame).setItemViewCacheSize(5)
        // Applied after the adapter is attached so the saved scroll position lands on the restored
        // items.
        if (layoutState != null) layoutManager.onRestoreInstanceState(layoutState)
        rootView.findViewById<RecyclerView>(R.id.rcGame).addOnItemTouchListener(
                OnItemTouchListener(
                        requireContext(),
                        Events.OnItemClickListener { position: Int, view: View? ->
                            if (!adapter.isAdView(position)) {
                                // Turns the adapter position into a games index by removing the
                                // ads counted before it; for example position 10 with 2 ads before
                                // it opens games[8]. Taps on ads are ignored.
                                var index = position
                                index -= adapter.countAdsBefore(index)
                                val game = games[index]
                                GameActivity.start(requireActivity(), game._id)
                            }
                        })
        )
        rootView.findViewById<RecyclerView>(R.id.rcGame).addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // canScrollVertically(1) is false once nothing more lies below; this fires
                        // on every scroll event at the bottom, so the taskIsRunning check is what
                        // stops duplicate requests.
                        if (!recyclerView.canScrollVertically(1) && !taskIsRunning) {
                            //Chegou ao fim da lista: carrega mais games
                            showProgress()
                            getGames()
                        }
                    }
                }
        )
        rootView.findViewById<Button>(R.id.btnRetry).setOnClickListener(
                View.OnClickListener {
                    // Retry clears the cache directory first and reloads only when a network is
                    // available; otherwise the error layout stays and a snackbar explains why.
                    OKUtil.clearCacheDir(requireContext())
                    if (NetworkUtil
                                    .isNetworkConnected(requireContext())
                    ) {
                        hideNetworkError()
                        getGames()
                    } else {
                        val snackbar =
                            Snackbar.make(rootView, R.string.err_NetworkNotFound, Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    }
                })
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so the adapter, views and services used by getGames already
        // exist.
        getGames()
    }

    fun getGames() {
        if (NetworkUtil
                        .isNetworkConnected(requireContext())
        ) {
            adHelper.loadAdInBackground()
            if (!isMax) {
                // Set before the background work starts, so a second scroll event finds it.
                taskIsRunning = true
                // The success callback gets the page as t; it appends it, notifies the adapter,
                // updates isMax and index, and releases taskIsRunning.
                Task({ t: List<Game> ->
                    val notEmpty = games.isNotEmpty()
                    // Adapter position where the new page starts: current games plus ads, the
                    // adapter's size before the page; for example, 25 games and 3 ads give 28.
                    var insertFrom = games.size
                    insertFrom += adapter.countAds()
                    games.addAll(t)
                    // The new games and the ads placed among them.
                    val qtdGamesLoaded = adapter.itemCount - insertFrom
                    if (isAdded) {
                        adapter.notifyItemRangeInserted(insertFrom, qtdGamesLoaded)
                    }
                    // For example 25 returned games keep paging on; 12, or an empty page, set
                    // isMax so later scrolls stop requesting.
                    if (t.size < range) isMax = true
                    // Kept equal to the list size, so the offset matches exactly what has been
                    // loaded.
                    index = games.size
                    hideProgress()
                    taskIsRunning = false
                    //Faz scroll down de leve para poder carregar mais games
                    if (notEmpty && isAdded) {
                        // Only after appending to a list that already had games: 200 ms later the
                        // list moves down by 350 pixels so new items come into view. The
                        // horizontal amount has no effect because the layout manager refuses
                        // horizontal scrolling.
                        val handler = Handler()
                        handler.postDelayed({
                                                // The view is gone if the user left in the meantime.
                                                val view = this.view ?: return@postDelayed
                                                view
                                                        .findViewById<RecyclerView>(R.id.rcGame)
                                                        .scrollBy(
                                                                view
                                                                        .findViewById<RecyclerView>(
                                                                                R.id.rcGame
                                                                        )
                                                                        .scrollX,
                                                                view
                                                                        .findViewById<RecyclerView>(
                                                                                R.id.rcGame
                                                                        )
                                                                        .scrollY
                                                                        + 350
                                                        )
                                            }, 200)
                    }
                }) { e: Exception ->
                    taskIsRunning = false
                    // showServerError comes last because hideProgress hides the error layout while
                    // the network is up; clearing taskIsRunning lets a later scroll or retry try
                    // again.
                    hideProgress()
                    Log.e(TAG, e.message, e)
                    showServerError()
                }
                        .execute({
                            // Requests range games starting at index, read when this block runs.
                            gameService.getGames(index, range)
                        })
            } else {
                hideProgress()
            }
        } else {
            hideProgress()
        }
    }

    /**
     * The whole games list is saved wrapped in SavedGames, along with the offset, end flag and
     * layout state, so onCreateView can rebuild the list without refetching.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_INDEX, index)
        outState.putBoolean(SAVED_ISMAX, isMax)
        outState.putParcelable(SAVED_LAYOUT, layoutManager.onSaveInstanceState())
        outState.putSerializable(SAVED_GAMES, SavedGames(games))
    }

    /**
     * View c/ animacao de carregando
     * @param v
     * @param forceNoContent true caso mesmo os games estando carregados ele deve continuar como se nao possuisse nenhum game
     */
    fun showProgress(v: View? = null, forceNoContent: Boolean = false) {
        // With no games, or forceNoContent, the full-screen progress replaces the list; otherwise
        // the smaller progressContent shows and the list stays. Views are looked up in v when
        // given, otherwise in the fragment's view.
        if (!isAdded) return
        val hasContent = games.size > 0 && !forceNoContent
        val progress = if (v != null) v.findViewById<ContentLoadingProgressBar>(R.id.progress)
        else requireView().findViewById<ContentLoadingProgressBar>(
                R.id.progress
        )
        val progressContent =
                if (v != null) v.findViewById<ContentLoadingProgressBar>(R.id.progressContent)
                else requireView().findViewById<ContentLoadingProgressBar>(
                        R.id.progressContent
                )
        val rcGame =
                if (v != null) v.findViewById<RecyclerView>(R.id.rcGame)
                else requireView().findViewById<RecyclerView>(
                        R.id.rcGame
                )
        val layoutError = if (v != null) v.findViewById<View>(R.id.layoutError)
        else requireView().findViewById<View>(
                R.id.layoutError
        )
        if (!hasContent) {
            progress.visibility = View.VISIBLE
            progress.show()
            rcGame.visibility = View.GONE
        } else {
            progressContent.visibility = View.VISIBLE
            progressContent.show()
        }
        layoutError.visibility = View.GONE
    }

    /**
     * Esconde a view de carregando
     * @param v
     */
    fun hideProgress(v: View? = null) {
        if (!isAdded) return
        // The view changes are made during the call, so an error layout shown right after it
        // stays.
        val progress = if (v != null) v.findViewById<ContentLoadingProgressBar>(R.id.progress)
        else requireView().findViewById<ContentLoadingProgressBar>(
                R.id.progress
        )
        val progressContent =
                if (v != null) v.findViewById<ContentLoadingProgressBar>(R.id.progressContent)
                else requireView().findViewById<ContentLoadingProgressBar>(
                        R.id.progressContent
                )
        val rcGame =
                if (v != null) v.findViewById<RecyclerView>(R.id.rcGame)
                else requireView().findViewById<RecyclerView>(
                        R.id.rcGame
                )
        val layoutError = if (v != null) v.findViewById<View>(R.id.layoutError)
        else requireView().findViewById<View>(
                R.id.layoutError
        )
        // Visibility follows connectivity at this moment, not the outcome of the request: offline,
        // the error layout replaces the list.
        val showFull = NetworkUtil
                .isNetworkConnected(requireContext())
        progress.hide()
        progressContent.hide()
        progressContent.visibility = View.GONE
        progress.visibility = View.GONE
        rcGame.visibility =
                if (showFull) View.VISIBLE else View.GONE
        layoutError.visibility =
                if (!showFull) View.VISIBLE else View.GONE
    }

    /**
     * View c/ sem aconexão com a internet
     * @param v
     */
    fun showNetworkError(v: View? = null) {
        // Sets the missing-network text and image on the error layout; the progress bars are left
        // untouched.
        if (!isAdded) return
        val rcGame =
                if (v != null) v.findViewById<RecyclerView>(R.id.rcGame)
                else requireView().findViewById<RecyclerView>(
                        R.id.rcGame
                )
        val layoutError = if (v != null) v.findViewById<View>(R.id.layoutError)
        else requireView().findViewById<View>(
                R.id.layoutError
        )
        rcGame.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        layoutError.findViewById<TextView>(R.id.txt).text =
                getString(R.string.err_NetworkNotFound)
        layoutError.findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    /**
     * View c/ erro ao se conectar ao servidor
     */
    fun showServerError() {
        // Unlike showNetworkError, also hides the full-screen progress bar and uses the
        // server-error text and image.
        if (!isAdded) return
        requireView().findViewById<RecyclerView>(R.id.rcGame).visibility =
                View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility =
                View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                View.GONE
        requireView().findViewById<View>(R.id.layoutError)
                .findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_server_error_content_primary)
        requireView().findViewById<View>(R.id.layoutError)
                .findViewById<TextView>(R.id.txt).text = getString(R.string.err_serverError)
    }

    /**
     * Esconde view de sem aconexão com a internet
     */
    fun hideNetworkError() {
        // Only reverses the visibility set by the error helpers; the error text and image stay as
        // they were.
        if (!isAdded) return
        requireView().findViewById<RecyclerView>(R.id.rcGame).visibility =
                View.VISIBLE
        requireView().findViewById<View>(R.id.layoutError).visibility =
                View.GONE
    }
}
