/*
 * Shows a home screen that fills one vertical RecyclerView grid with pages of CMS categories first
 * and then pages of random games, with the ad helper passed to the adapter. onCreateView builds
 * the services, the ad helper, the adapter and the grid, and restores any saved lists and paging
 * offsets. onActivityCreated makes the first getCategories call, and the scroll listener calls it
 * again whenever the list reaches its bottom. getCategories pages categories until a short page
 * sets isMax, then pages games until gameIsMax, with taskInRunning keeping two loads from
 * overlapping. The show and hide helpers switch between the list, the two progress bars and the
 * error layout.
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
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.FixedGridLayoutManager
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.GameActivity
import com.garreza.activity.GameListActivity
import com.garreza.adapter.CmsCategoryAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.model.Cms
import com.garreza.model.Game
import com.garreza.model.SavedGames
import com.garreza.service.OKCmsService
import com.garreza.service.OKGameService
import com.garreza.service.interfaces.ICmsService
import com.garreza.service.interfaces.IGameService
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_cms_home.view.*
import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class CmsHomeFragment : Fragment() {
    val TAG = "CmsHome"
    /**
     * Offset of the next category page; after each page it is set to the number of categories
     * loaded so far.
     */
    private var index = 0
    /**
     * Offset of the next game page, kept equal to games.size after each page.
     */
    private var gameIndex = 0
    /**
     * Category page size; a page shorter than this marks the categories as exhausted.
     */
    private var range = 10
    /**
     * Game page size; a page shorter than this sets gameIsMax.
     */
    private var gameRange = 27

    private var isMax = false
    private var gameIsMax = false
    /**
     * Set while a page request is in flight. The scroll listener checks it so reaching the bottom
     * again does not start a second load.
     */
    private var taskInRunning = false

    private var homeCategories = mutableListOf<Cms>()
    private var games = mutableListOf<Game>()
    private lateinit var layoutManager: GridLayoutManager

    private lateinit var adapter: CmsCategoryAdapter
    private lateinit var cmsService: ICmsService
    private lateinit var gameService: IGameService
    private lateinit var adHelper: IAdHelper

    companion object {
        private const val SAVED_INDEX = "savedIndex"
        private const val SAVED_ISMAX = "savedIsMax"
        private const val SAVED_GAMEINDEX = "savedGameIndex"
        private const val SAVED_GAMEISMAX = "savedGameIsMax"
        private const val SAVED_GAMES = "savedGames"
        private const val CAT_SAVED = "catSaved"
        private const val SAVED_ADHELPER = "savedAdHelper"
        private const val savedLayout = "savedLayout"
        /**
         * Returns a new, empty fragment; all state comes from loading or from the saved bundle.
         */
        fun getInstance() = CmsHomeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cms_home, container, false)

        // A new ad helper is created each time the view is created. The one an earlier view used is
        // released first, and onDestroy releases the last.
        if (::adHelper.isInitialized) adHelper.destroyAd()
        // Passes the hosting activity, so this must run while the fragment is attached.
        adHelper = AdFactory.getHomeAdHelperInstance(activity!!, true)
        adHelper.loadAdInBackground()
        cmsService = OKCmsService(context!!)
        gameService = OKGameService(context!!)

        var savedLayoutManager: Parcelable? = null
        savedInstanceState?.let {
            index = it.getInt(SAVED_INDEX)
            isMax = it.getBoolean(SAVED_ISMAX)
            gameIndex = it.getInt(SAVED_GAMEINDEX)
            gameIsMax = it.getBoolean(SAVED_GAMEISMAX)
            savedLayoutManager = it.getParcelable(savedLayout)
            // Both casts assume a bundle always holds these keys, which holds for bundles written
            // by onSaveInstanceState, since it writes every key together.
            homeCategories = (it.getSerializable(CAT_SAVED) as Cms.CmsSaved).itens.toMutableList()
            games = (it.getSerializable(SAVED_GAMES) as SavedGames).games.toMutableList()
        }
        // The callback receives an adapter position and refreshes only that row, and only while
        // the fragment is still attached.
        adapter = CmsCategoryAdapter(activity!!, homeCategories, games, adHelper) {
            if (isAdded)
                adapter.notifyItemChanged(it)
        }
        // Grid that never scrolls horizontally
        layoutManager = object : FixedGridLayoutManager(context, resources.getInteger(R.integer.maxQtdCol)) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        // Rows up to and including homeCategories.size plus the ads counted before them take the
        // full width, and every later row (a game) takes spanGridLayout columns. With 10
        // categories and 2 ads among them, positions 0 to 12 are full width and position 13 onward
        // are game cells.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position > homeCategories.size + adapter.countAdsBefore(homeCategories.size)) resources.getInteger(R.integer.spanGridLayout) else resources.getInteger(R.integer.maxQtdCol)
            }
        }
        // The initial prefetch count and the item view cache size on the RecyclerView are both 7.
        layoutManager.setInitialPrefetchItemCount(7)
        layoutManager.isUsingSpansToEstimateScrollbarDimensions = false
        layoutManager.isItemPrefetchEnabled = true
        view.rcCategory.isNestedScrollingEnabled = false
        view.rcCategory.isDrawingCacheEnabled = true
        view.rcCategory.setItemViewCacheSize(7)
        // With a change duration of zero, rows refreshed through notifyItemChanged do not
        // cross-fade.
        view.rcCategory.itemAnimator!!.changeDuration = 0
        view.rcCategory.layoutManager = layoutManager
        view.rcCategory.adapter = adapter
        // Restored only after the adapter is attached, so the saved scroll position applies to the
        // restored rows.
        if (savedLayoutManager != null)
            layoutManager.onRestoreInstanceState(savedLayoutManager)

        view.rcCategory.addOnItemTouchListener(OnItemTouchListener(context!!, Events.OnItemClickListener { position, _ ->
            if (!adapter.isAdView(position)) {
                if (position > homeCategories.size + adapter.countAdsBefore(homeCategories.size)) {
                    // Converts a list position to a games index by removing the categories, the
                    // one extra row after them and the ads before this position. Example: 10
                    // categories, position 15, 3 ads before it gives 15 - 10 - 1 - 3 = 1, so
                    // games[1] opens.
                    val positionNoAd = position - homeCategories.size - 1 - adapter.countAdsBefore(position)
                    val game = games[positionNoAd]
                    GameActivity.start(activity!!, game._id)
                }
            }
        }))

        view.rcCategory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads only at the bottom of the list, when no request is running and at least
                // one of the two sources still has pages.
                if (!recyclerView.canScrollVertically(1) && !taskInRunning && (!isMax || !gameIsMax)) {
                    showProgress()
                    getCategories()
                }
            }
        })

        view.findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            // Clears the cache directory before retrying, so the retry does not reuse cached
            // content.
            OKUtil.clearCacheDir(context!!)
            if (NetworkUtil.isNetworkConnected(context)) {
                hideNetworkError()
                getCategories()
            } else {
                val snackbar = Snackbar.make(view,
                    R.string.err_NetworkNotFound, Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        }

        adapter.onSelectGame { idGame -> GameActivity.start(activity!!, idGame) }
        adapter.onSelectCms { cms -> GameListActivity.start(activity!!, cms) }
        // The adapter asks for more items of one category, starting at indexOffLimit, ten at a
        // time. Its result callback gets the page, and when offline the network error is shown
        // instead.
        adapter.onScrollItem { id, indexOffLimit, result ->
            if (NetworkUtil.isNetworkConnected(context)) {
                Task(result, { e -> Log.e(TAG, e.message, e) })
                    .execute({
                        cmsService.getItemsByCategory(id, indexOffLimit, 10)
                    })
            } else {
                showNetworkError()
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the first load. After a restore it resumes from the saved offsets, and it goes
        // straight to games if the categories were already exhausted.
        getCategories()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the last ad helper created in onCreateView.
        adHelper.destroyAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the loaded lists, offsets, flags and scroll state, which onCreateView reads back.
        val catSaved = Cms.CmsSaved(homeCategories)
        outState.putSerializable(CAT_SAVED, catSaved)
        outState.putBoolean(SAVED_ISMAX, isMax)
        outState.putInt(SAVED_INDEX, index)
        outState.putInt(SAVED_GAMEINDEX, gameIndex)
        outState.putBoolean(SAVED_GAMEISMAX, gameIsMax)
        outState.putSerializable(SAVED_GAMES, SavedGames(games))
        outState.putParcelable(savedLayout, layoutManager.onSaveInstanceState())
    }

    /**
     * Starts a background ad load on every call unless notShowAds is true. If both isMax and
     * gameIsMax are set, that is all it does.
     */
    fun getCategories(notShowAds: Boolean = false) {
        if (!notShowAds) adHelper.loadAdInBackground()
        if (NetworkUtil.isNetworkConnected(context)) {
            if (!isMax) {
                taskInRunning = true
                Task<List<Cms>>({ result ->
                    val lastIdx = homeCategories.size
                    val rangeResult = result.count()
                    homeCategories.addAll(result)
                    if (isAdded)
                        adapter.notifyItemRangeInserted(lastIdx, rangeResult)
                    // A page shorter than range, including an empty one, means the categories are
                    // exhausted, and the next call moves on to games.
                    if (result.count() < range) {
                        isMax = true
                    }
                    index = homeCategories.size
                    if (isAdded)
                        hideProgress()
                    taskInRunning = false
                }, { e ->
                    Log.e(TAG, e.message, e)
                    if (isAdded)
                        // Shows the error on the UI thread, since the callback's thread is not
                        // assumed here.
                        activity!!.runOnUiThread { showServerError() }
                    taskInRunning = false
                })
                    .execute({
                        cmsService.getHomeCategories(index, range)
                    })
            } else if(!gameIsMax) {
                // Unlike the category branch, this branch shows the progress bar itself.
                showProgress()
                taskInRunning = true
                Task<List<Game>>({ result ->
                    val lastIdx = adapter.itemCount
                    games.addAll(result)
                    // The new games with their ads; the first game batch also inserts the ad and
                    // header rows after the categories.
                    val rangeResult = adapter.itemCount - lastIdx
                    if (isAdded) {
                        adapter.notifyItemRangeInserted(lastIdx, rangeResult)
                        hideProgress()
                        // After half a second, scrolls down by the current scrollY plus 350 px, so
                        // newly added games come into view. It is skipped if the view is gone by
                        // then.
                        Handler().postDelayed({
                            if (view?.rcCategory != null){
                                val scrollable  = view!!.rcCategory.scrollX
                                view!!.rcCategory.scrollBy(scrollable, view!!.rcCategory.scrollY + 350)
                            }
                        }, 500)
                    }
                    if (result.count() < gameRange) {
                        gameIsMax = true
                    }
                    gameIndex = games.size
                    taskInRunning = false
                }, { e ->
                    Log.e(TAG, e.message, e)
                    if (isAdded) {
                        hideProgress()
                    }
                    taskInRunning = false
                })
                    .execute({
                        gameService.getRandomGames(gameIndex, gameRange)
                    })
            }
        } else {
            showNetworkError()
        }
    }

    /**
     * Uses the root view that is passed in, or else the fragment's own view. With no categories
     * loaded yet, or with forceNotContent, it shows the full-screen progress bar and hides the
     * list. Otherwise it shows the smaller progressContent bar over the content. The error layout
     * is hidden either way.
     */
    fun showProgress(forceNotContent: Boolean = false, view: View? = null) {
        if (!isAdded) return
        val content = homeCategories.size > 0 && !forceNotContent
        val progress = (view ?: this.view!!).findViewById<ContentLoadingProgressBar>(R.id.progress)
        val progressContent = (view ?: this.view!!).findViewById<ContentLoadingProgressBar>(R.id.progressContent)
        if (!content) {
            progress.visibility = View.VISIBLE
            (view ?: this.view!!).findViewById<RecyclerView>(
                R.id.rcCategory).visibility =
                View.GONE
        } else {
            progressContent.visibility = View.VISIBLE
            progressContent.show()
        }
        (view ?: this.view!!).findViewById<View>(
            R.id.layoutError).visibility = View.GONE
    }

    fun hideProgress() {
        if (!isAdded) return
        // Hiding happens 500ms later. By then the activity or the view may be gone, so both are
        // checked again.
        Handler().postDelayed({
            if (activity == null || view == null) return@postDelayed
            activity!!.runOnUiThread {
                // Connectivity is checked again when hiding, so the list is shown only when
                // connected; otherwise the error layout is shown with whatever text it last had.
                val connected = NetworkUtil.isNetworkConnected(context!!)
                view!!.findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
                view!!.findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                view!!.findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.GONE
                view!!.findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                view!!.findViewById<RecyclerView>(R.id.rcCategory).visibility = if (connected) View.VISIBLE else View.GONE
                view!!.findViewById<View>(R.id.layoutError).visibility = if (connected) View.GONE else View.VISIBLE
            }
        }, 500)
    }

    /**
     * Replaces the list with the error layout, using the no-network text and image;
     * hideNetworkError undoes this.
     */
    fun showNetworkError() {
        if (!isAdded) return
        view!!.findViewById<TextView>(R.id.txtError).text = getString(R.string.err_NetworkNotFound)
        view!!.findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_no_intenet_content_primary)
        view!!.findViewById<RecyclerView>(R.id.rcCategory).visibility = View.GONE
        view!!.findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
    }

    fun showServerError() {
        if (!isAdded) return
        view!!.findViewById<TextView>(R.id.txtError).text = getString(R.string.err_serverError)
        view!!.findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_server_error_content_primary)
        view!!.findViewById<RecyclerView>(R.id.rcCategory).visibility = View.GONE
        view!!.findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        // Unlike the network error, this one also hides the full-screen progress bar, because it
        // comes after a failed category request.
        view!!.findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
    }

    /**
     * Shows the list again and hides the error layout, without touching either progress bar.
     */
    fun hideNetworkError() {
        if (!isAdded) return
        view!!.findViewById<RecyclerView>(R.id.rcCategory).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.layoutError).visibility = View.GONE
    }
}
