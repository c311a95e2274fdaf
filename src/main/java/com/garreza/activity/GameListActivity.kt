/*
 * Shows a paged grid of games with ads placed among them, either for a Cms from the intent
 * (platform, genre, game mode or other types) or for a text search. Pages are loaded through a
 * Task calling IGameService with an offset (index) and page size (range). Reaching the bottom of
 * the list, the retry button or a new search intent calls getGames. The taskIsRunning flag keeps a
 * second load from starting while one runs, and isMax stops loading once a page comes back short.
 * Offset, end flag, loaded games and scroll state survive recreation through the saved-instance
 * bundle, while the Cms and the search come back from the intent.
 */
package com.garreza.activity

import android.app.Activity
import android.app.ActivityOptions
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.provider.SearchRecentSuggestions
import android.text.InputFilter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreza.FixedGridLayoutManager
import com.garreza.GameSuggestionProvider
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.Task
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.model.Cms
import com.garreza.model.Game
import com.garreza.model.SavedGames
import com.garreza.service.OKGameService
import com.garreza.service.interfaces.IGameService
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_main.*

import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class GameListActivity : AppCompatActivity() {

    private val TAG = "MainAct"

    /**
     * Restored from saved state before the adapter is built, then passed to the adapter. Each
     * change here is followed by a notify call on the adapter.
     */
    private var games: MutableList<Game> = mutableListOf()

    /**
     * Offset of the next page to request. It is set to games.size after each page and reset to 0
     * by resetList.
     */
    private var index = 0
    /**
     * Page size. A page with fewer games than this sets isMax.
     */
    private var range = 25
    /**
     * Once true, getGames only hides the progress indicators and starts no request.
     */
    private var isMax = false
    private var search = ""
    private var cms: Cms? = null

    private var taskIsRunning = false
    /**
     * Kept so resetList can cancel a request that is still running.
     */
    private var task: Task<List<Game>>? = null

    private lateinit var gameService: IGameService
    private lateinit var adapter: GameAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adHelper: IAdHelper
    private lateinit var menuPesquisar: MenuItem
    private lateinit var searchView: SearchView

    companion object {

        private const val IT_SEARCH = "itGameSearch"
        private const val SAVED_INDEX = "savedIndex"
        private const val SAVED_GAMES = "savedGames"
        private const val SAVED_LAYOUT = "savedLayout"
        private const val SAVED_ISMAX = "savedIsMax"
        private const val IT_CMS = "itCms"

        /**
         * Opens the list for a Cms with a custom enter and exit animation. The title then comes
         * from the Cms name.
         */
        fun start(activity: Activity, cms: Cms) {
            val intent = Intent(activity, GameListActivity::class.java)
            intent.putExtra(IT_CMS, cms)
            activity.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                    activity,
                    R.anim.frag_in,
                    R.anim.frag_out
                ).toBundle()
            )
        }

        /**
         * Opens the list for a search text passed in an extra. This path sets a close icon and a
         * prefixed title.
         */
        fun start(activity: Activity, search: String) {
            val intent = Intent(activity, GameListActivity::class.java)
            intent.putExtra(IT_SEARCH, search)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(appbar)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)

        adHelper = AdFactory.getGameListAdHelperInstance(this, true)
        adHelper.loadAdInBackground()

        var layoutState: Parcelable? = null

        // Runs before the adapter is created at the end of onCreate, so the adapter is given the
        // restored list rather than an empty one.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(SAVED_INDEX)
            isMax = savedInstanceState.getBoolean(SAVED_ISMAX)
            games = (savedInstanceState.getSerializable(SAVED_GAMES) as SavedGames).games.toMutableList()
            layoutState = savedInstanceState.getParcelable(SAVED_LAYOUT)
        }

        // The Cms title falls back to a fixed string when its name is empty.
        cms = (intent.getSerializableExtra(IT_CMS) as? Cms)?.apply {
            if (name.isNotEmpty()) {
                supportActionBar?.title = name
            } else {
                supportActionBar?.setTitle(R.string.str_newTitles)
            }
        }

        // A search intent is used only when there is no Cms. Its query is also stored in the
        // recent suggestions of GameSuggestionProvider.
        if (cms == null && intent.action == Intent.ACTION_SEARCH) {

            val query = intent.getStringExtra(SearchManager.QUERY)
            if (query != null) {
                SearchRecentSuggestions(
                    this,
                    GameSuggestionProvider.AUTHORITY,
                    GameSuggestionProvider.MODE
                )
                    .saveRecentQuery(query, null)
            }

            search = query!!
            supportActionBar!!.title = search
        } else if (cms == null && intent.hasExtra(IT_SEARCH)) {
            search = intent.getStringExtra(IT_SEARCH)!!
            supportActionBar!!.title = getString(R.string.str_games) + " : " + search
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_primary)
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        gameService = OKGameService(this)
        // The adapter calls back with a position, and that single item is redrawn.
        adapter = GameAdapter(this, games, adHelper) {
            adapter.notifyItemChanged(it)
        }

        val qtdCol = resources.getInteger(R.integer.maxQtdCol)

        layoutManager = object: FixedGridLayoutManager(this, qtdCol) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }

        // Every item takes spanGridLayout of the qtdCol columns. For example, 4 columns with a
        // span of 2 gives two items per row.
        layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return resources.getInteger(R.integer.spanGridLayout)
            }
        }

        rcGame.layoutManager = layoutManager
        rcGame.adapter = adapter

        // A zero change duration means the notifyItemChanged calls from the adapter callback
        // redraw without a change animation.
        rcGame.itemAnimator!!.changeDuration = 0L

        rcGame.setItemViewCacheSize(5)

        // Restored after the adapter is attached, so the saved scroll position applies to the
        // restored items.
        if (layoutState != null) {
            layoutManager.onRestoreInstanceState(layoutState)
        }

        rcGame.addOnItemTouchListener(
            OnItemTouchListener(
                this,
                Events.OnItemClickListener { position, _ ->
                    if (!adapter.isAdView(position)) {
                        // Adapter positions count ads as well as games, so the ads before the
                        // position are subtracted. For example, position 10 with 2 ads before it
                        // maps to games[8].
                        val game = games[position - adapter.countAdsBefore(position)]
                        GameActivity.start(this, game._id)
                    }
                }
            )
        )

        rcGame.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false at the bottom edge, and also when the list is
                // too short to scroll. The running flag stops repeated scroll events from stacking
                // requests.
                if(!recyclerView.canScrollVertically(1) && !taskIsRunning) {
                    showProgress()
                    getGames()
                }
            }
        })

        // Retry clears the cache directory first. Without a network it only shows a snackbar on
        // the content view's first child.
        btnRetry.setOnClickListener {
            OKUtil.clearCacheDir(this)
            if(NetworkUtil.isNetworkConnected(this)) {
                hideNetworkError()
                getGames()
            } else {
                val snackbar = Snackbar.make(
                    findViewById<ViewGroup>(android.R.id.content).getChildAt(0),
                    R.string.err_NetworkNotFound,
                    Snackbar.LENGTH_SHORT
                )
                snackbar.show()
            }
        }
    }

    /**
     * Only paging state, scroll state and the loaded games are saved. The games are wrapped in
     * SavedGames so they can go in as one Serializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(SAVED_INDEX, index)
        outState.putBoolean(SAVED_ISMAX, isMax)
        outState.putParcelable(SAVED_LAYOUT, layoutManager.onSaveInstanceState())
        outState.putSerializable(SAVED_GAMES, SavedGames(games))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null && intent.action == Intent.ACTION_SEARCH) {
            // Kept as the activity's intent, so a recreated activity reads this query back.
            setIntent(intent)

            val query = intent.getStringExtra(SearchManager.QUERY)
            if (query != null) {
                SearchRecentSuggestions(
                    this,
                    GameSuggestionProvider.AUTHORITY,
                    GameSuggestionProvider.MODE
                )
                    .saveRecentQuery(query, null)
            }

            search = query!!
            supportActionBar!!.title = search
            // Collapses the search field before the list is cleared. resetList itself does not
            // start a load, and a list that showed no games gets no scroll event to start one, so
            // the first page of the new search is requested here.
            menuPesquisar.collapseActionView()
            resetList()
            getGames()
        }
    }

    /**
     * Returns paging to offset 0, cancels a running request so its games are not added to the new
     * list, clears the running flag so the next load is not blocked, and hides the not-found
     * layout of the previous search.
     */
    fun resetList() {
        task?.cancel(true)
        games.clear()
        adapter.notifyDataSetChanged()
        isMax = false
        taskIsRunning = false
        index = 0
        layoutNotFoundSearch.visibility = View.GONE
    }

    /**
     * Every item is reported as handled, but only the home button acts, by finishing the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)

        menuPesquisar = menu.findItem(R.id.menuPesquisar)
        searchView = menuPesquisar.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Styling of the inner search text field is kept apart, so a failure there is only logged
        // and the rest of the menu is still set up. Input is capped at 50 characters.
        try {
            val searchEditText = searchView.findViewById<EditText>(R.id.search_src_text)
            searchEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
            searchEditText.setTextColor(searchView.resources.getColor(R.color.colorPrimary))
            searchEditText.typeface = ResourcesCompat.getFont(this, R.font.comfortaa)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }

        // Uses the searchable configuration declared for SearchActivity.
        try {
            searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                    ComponentName(
                        this,
                        SearchActivity::class.java
                    )
                )
            )
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }

        // The search item is hidden when both a Cms and a search extra are present.
        if (cms != null && intent.hasExtra(IT_SEARCH)) {
            menuPesquisar.isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Needs a network connection and isMax still false. Otherwise it only hides the progress
     * indicators. The success callback appends the page and advances index, and the error callback
     * switches to the server-error layout.
     */
    fun getGames() {
        if(NetworkUtil.isNetworkConnected(this)) {

            adHelper.loadAdInBackground()

            if (!isMax) {
                showProgress()
                // Set before the request starts so scroll events during the load don't start a
                // second one. Cleared again in both the success and the error callback.
                taskIsRunning = true

                Task<List<Game>>(
                    { gamesAsync ->
                        val isLaterPage = !games.isEmpty()
                        // Computed before addAll, so it is the adapter position just past the
                        // existing games and ads. For example, with 25 games and 3 ads the insert
                        // starts at 28.
                        val startAt = games.size + adapter.countAds()
                        games.addAll(gamesAsync)
                        // The new games and the ads placed among them.
                        val itemCount = adapter.itemCount - startAt

                        // Inserts as a range instead of a full refresh, so the items already shown
                        // keep their place.
                        adapter.notifyItemRangeInserted(startAt, itemCount)

                        // For example, with range 25 a page of 12 games marks the end, and later
                        // scroll events start no more requests.
                        if (gamesAsync.size < range) {
                            isMax = true
                        }
                        // After two full pages of 25, the next request starts at offset 50.
                        index = games.size
                        hideProgress()
                        taskIsRunning = false

                        // Only an empty list after a load shows the not-found layout. A later
                        // empty page leaves the games already shown.
                        if(games.isEmpty()) {
                            showNoSearch()
                        }

                        // After a later page, while fewer than 50 games are loaded, the list is
                        // scrolled by scrollY + 50 200 ms later. The Handler posts this to the
                        // thread that called getGames.
                        if(isLaterPage && games.size < 50) {
                            val handler = Handler()
                            handler.postDelayed({
                                rcGame.scrollBy(rcGame.scrollX, rcGame.scrollY + 50)
                            }, 200)
                        }
                    },
                    { ex ->
                        taskIsRunning = false
                        hideProgress()
                        Log.e(TAG, ex.message, ex)
                        showServerError()
                    }
                ).also { task = it }.execute({
                    // Cms type picks the service call. Any other type calls getGames with a count
                    // of 50, and a missing Cms falls back to searchGames with the current text.
                    if (cms != null) {
                        cms!!.run {
                            when (type) {
                                "platform" -> gameService.getGamesByPlatform(idType, index, range)
                                "genre" -> gameService.getGamesByGenre(idType, index, range)
                                "gamemode" -> gameService.getGamesByGameMode(idType, index, range)
                                else -> gameService.getGames(index, 50)
                            }
                        }
                    } else {
                        gameService.searchGames(search, index, range)
                    }
                })
            } else {
                hideProgress()
            }
        } else {
            hideProgress()
        }
    }

    /**
     * With games already shown, only the in-content indicator appears. With none shown, or when
     * forced, the full indicator replaces the hidden list. Either way the error layout is hidden.
     */
    fun showProgress(forceNoContent: Boolean = false) {

        if(games.size > 0 && !forceNoContent) {
            progressContent.visibility = View.VISIBLE
            progressContent.show()
        } else {
            progress.visibility = View.VISIBLE
            progress.show()
            rcGame.visibility = View.GONE
        }

        layoutError.visibility = View.GONE
    }

    /**
     * Whether the list or the error layout ends up visible depends on the network state at the
     * moment this is called.
     */
    fun hideProgress() {

        val hasNetwork = NetworkUtil.isNetworkConnected(this)

        progress.visibility = View.GONE
        progress.hide()

        progressContent.visibility = View.GONE
        progressContent.hide()

        rcGame.visibility = if(hasNetwork) View.VISIBLE else View.GONE

        layoutError.visibility = if(!hasNetwork) View.VISIBLE else View.GONE
    }

    fun showNoSearch() {
        layoutNotFoundSearch.visibility = View.VISIBLE
    }

    /**
     * Reuses the shared error layout, filling in the no-network text and image.
     */
    fun showNetworkError() {
        rcGame.visibility = View.GONE

        layoutError.visibility = View.VISIBLE
        layoutError.findViewById<TextView>(R.id.txt).text = getString(R.string.err_NetworkNotFound)
        layoutError.findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    /**
     * Uses the same error layout as the network error, with the server-error image and text. It
     * also hides the full progress indicator.
     */
    fun showServerError() {
        rcGame.visibility = View.GONE

        layoutError.findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_server_error_content_primary)
        layoutError.findViewById<TextView>(R.id.txt).text = getString(R.string.err_serverError)

        layoutError.visibility = View.VISIBLE
        progress.visibility = View.GONE
    }

    /**
     * Shows the list again and hides the error layout. The retry button calls this before starting
     * a new load.
     */
    fun hideNetworkError() {
        rcGame.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
    }

}
