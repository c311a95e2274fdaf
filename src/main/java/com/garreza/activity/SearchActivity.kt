/*
 * Shows the results of one search query in two collapsible sections, games and news, each filled
 * by a single background fetch. The query comes from an ACTION_SEARCH intent in onCreate or
 * onNewIntent. It is saved as a recent suggestion, shown as the toolbar title and kept in search,
 * which getData and the two "show more" buttons read. getData checks the network, shows the
 * progress bar, runs both searches, then refills the games and newsList lists that the adapters
 * hold. It also switches each section between its list and its empty-state layout. Failures swap
 * layoutMain for layoutError, and the retry button calls getData again.
 */
package com.garreza.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.text.InputFilter
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.GameSuggestionProvider
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.SiteUtil
import com.garreza.Task
import com.garreza.adapter.HomeNewsAdapter
import com.garreza.model.Game
import com.garreza.model.News
import com.garreza.service.OKGameService
import com.garreza.service.OKNewsService
import com.garreza.service.interfaces.IGameService
import com.garreza.service.interfaces.INewsService
import com.google.android.material.snackbar.Snackbar
import util.NetworkUtil
import util.OnItemTouchListener

class SearchActivity : AppCompatActivity() {
    /**
     * Log tag used by the error logging in onCreateOptionsMenu and in getData's failure callback.
     */
    private val TAG: String = "SearchView"

    private lateinit var gameService: IGameService
    private lateinit var newsService: INewsService
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which is why onNewIntent
     * collapses it with a safe call.
     */
    private var menuPesquisar: MenuItem? = null

    /**
     * Keeps its initial value when the launching intent is not ACTION_SEARCH, and that value is
     * what getData and the show-more buttons then send.
     */
    private var search: String = ""

    /**
     * The adapters receive these same list instances, so getData clears and refills them in place;
     * assigning new lists here would leave the adapters drawing the old ones.
     */
    private val games: MutableList<Game> = mutableListOf()
    private val newsList: MutableList<News> = mutableListOf()

    private lateinit var gameAdapter: GameAdapter
    private lateinit var newsAdapter: HomeNewsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setSupportActionBar(this.findViewById(R.id.appbar))

        this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)

        this.gameService = OKGameService(this)
        this.newsService = OKNewsService(this)

        // The callback reads gameAdapter while it is still being assigned; this works only because
        // the lambda runs later, after the lateinit field is set. It redraws just the row at the
        // given position.
        this.gameAdapter = GameAdapter(
            this,
            this.games
        ) { position: Int -> this.gameAdapter.notifyItemChanged(position) }

        this.newsAdapter = HomeNewsAdapter(
            this,
            this.newsList
        ) { position: Int -> this.newsAdapter.notifyItemChanged(position) }


        // Each RecyclerView needs a layout manager before it can show rows; both lists are
        // vertical.
        this.findViewById<RecyclerView>(R.id.rcGame).layoutManager = LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.rcGame).adapter = this.gameAdapter
        this.findViewById<RecyclerView>(R.id.rcNews).layoutManager = LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.rcNews).adapter = this.newsAdapter

        this.findViewById<RecyclerView>(R.id.rcGame)
            .addOnItemTouchListener(
                OnItemTouchListener(
                    this,
                    {position: Int, _: View ->
                        val game: Game = this.games[position]

                        // The position indexes games, the same list the adapter draws. finish()
                        // removes this screen, so going back from the game skips the search
                        // results.
                        GameActivity.start(this, game._id)
                        finish()
                    }
                )
            )

        this.findViewById<RecyclerView>(R.id.rcNews)
            .addOnItemTouchListener(
                OnItemTouchListener(
                    this,
                    {position: Int, _: View ->
                        val news: News = this.newsList[position]

                        // Opens the news item's link and closes the search screen, like a game tap
                        // does.
                        SiteUtil.openSite(this, news.link)
                        finish()
                    }
                )
            )

        // Only ACTION_SEARCH intents carry a query. Saving it through GameSuggestionProvider's
        // authority makes it appear among later search suggestions.
        if (Intent.ACTION_SEARCH == this.intent.action) {
            this.intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                SearchRecentSuggestions(
                    this,
                    GameSuggestionProvider.AUTHORITY,
                    GameSuggestionProvider.MODE
                ).saveRecentQuery(query, null)
            }

            this.search = this.intent.getStringExtra(SearchManager.QUERY)!!

            this.supportActionBar!!.title = search
        }

        // The back arrow is enabled for every intent; its press is handled in
        // onOptionsItemSelected.
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Underline the section header buttons
        val cs_btn_games = SpannableString(this.findViewById<Button>(R.id.btnGames).text)
        // The span covers the whole label, from 0 to its length, so the entire header text is
        // underlined.
        cs_btn_games.setSpan(UnderlineSpan(), 0, cs_btn_games.length, 0)
        this.findViewById<Button>(R.id.btnGames).text = cs_btn_games

        val cs_btn_news = SpannableString(this.findViewById<Button>(R.id.btnNews).text)
        cs_btn_news.setSpan(UnderlineSpan(), 0, cs_btn_news.length, 0)
        this.findViewById<Button>(R.id.btnNews).text = cs_btn_news

        // Each press flips contentGames between VISIBLE and GONE and swaps the left drawable to
        // match. For example, from the expanded state a press hides the list and shows
        // arrow_right; the next press restores the list and arrow_drop_down.
        this.findViewById<Button>(R.id.btnGames).setOnClickListener({
            if(this.findViewById<LinearLayout>(R.id.contentGames).visibility==View.VISIBLE){
                this.findViewById<LinearLayout>(R.id.contentGames).visibility = View.GONE

                val arrow: Drawable = resources.getDrawable(R.drawable.arrow_right)
                arrow.setBounds(60,60,60,60)
                this.findViewById<Button>(R.id.btnGames).setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null )
            }else{
                this.findViewById<LinearLayout>(R.id.contentGames).visibility = View.VISIBLE

                val arrow: Drawable = resources.getDrawable(R.drawable.arrow_drop_down)
                arrow.setBounds(60,60,60,60)
                this.findViewById<Button>(R.id.btnGames).setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null )
            }
        })

        // Same toggle as the games header, applied to contentNews and btnNews.
        this.findViewById<Button>(R.id.btnNews).setOnClickListener({
            if(this.findViewById<LinearLayout>(R.id.contentNews).visibility==View.VISIBLE){
                this.findViewById<LinearLayout>(R.id.contentNews).visibility = View.GONE

                val arrow: Drawable = resources.getDrawable(R.drawable.arrow_right)
                arrow.setBounds(60,60,60,60)
                this.findViewById<Button>(R.id.btnNews).setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null )
            }else{
                this.findViewById<LinearLayout>(R.id.contentNews).visibility = View.VISIBLE

                val arrow: Drawable = resources.getDrawable(R.drawable.arrow_drop_down)
                arrow.setBounds(60,60,60,60)
                this.findViewById<Button>(R.id.btnNews).setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null )
            }
        })

        // Hands the current query to the full game list and closes this screen; the news button
        // below does the same for NewsActivity.
        this.findViewById<Button>(R.id.btnShowMoreGames).setOnClickListener({
            GameListActivity.start(this, this.search)
            finish()
        })

        this.findViewById<Button>(R.id.btnShowMOreNews).setOnClickListener({
            NewsActivity.start(this, this.search)
            finish()
        })

        this.findViewById<Button>(R.id.btnRetry).setOnClickListener(View.OnClickListener {
            // Calls OKUtil.clearCacheDir before the network check, so it runs even when the retry
            // then fails.
            OKUtil.clearCacheDir(this)

            if (NetworkUtil.isNetworkConnected(this)) {
                this.hideError()
                this.getData()
            }
            else {
                // Without a connection the error layout stays and a short snackbar is shown. Its
                // anchor is the first child of the content root.
                Snackbar.make(this.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.err_NetworkNotFound, Snackbar.LENGTH_SHORT).show()
            }
        })

        this.getData()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow closes the activity; the item still goes to super afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A new search replaces this.intent, so a recreated activity searches the new query again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Intents without ACTION_SEARCH are ignored, so the current results and title stay.
        if(intent!=null){
            if (Intent.ACTION_SEARCH == intent.action) {
                setIntent(intent)
                intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                    SearchRecentSuggestions(
                            this,
                            GameSuggestionProvider.AUTHORITY,
                            GameSuggestionProvider.MODE
                    ).saveRecentQuery(query, null)
                }

                this.search = intent.getStringExtra(SearchManager.QUERY)!!

                this.supportActionBar!!.title = search

                // The expanded search view is collapsed so the toolbar shows the new title. Any
                // earlier error is hidden before the refetch.
                this.menuPesquisar?.collapseActionView()
                this.hideError()
                this.getData()
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_home, menu)

        this.menuPesquisar = menu!!.findItem(R.id.menuPesquisar)

        val searchView: SearchView = menuPesquisar!!.actionView as SearchView
        val searchManager: SearchManager  = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        try{
            // The SearchView's internal text field is found by search_src_text to cap input at 50
            // characters and set its color and font. A failure here is only logged, so the menu
            // still appears.
            val et_pesquisar: EditText = searchView.findViewById(R.id.search_src_text)

            et_pesquisar.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(50)))
            et_pesquisar.setTextColor(searchView.resources.getColor(R.color.colorPrimary))
            et_pesquisar.setTypeface(ResourcesCompat.getFont(this, R.font.comfortaa))

        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }

        try{
            // Binds the SearchView to the searchable info of SearchActivity itself, so a submitted
            // query comes back here as ACTION_SEARCH.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(ComponentName(this, SearchActivity::class.java)))

        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }

        return super.onCreateOptionsMenu(menu)
    }

    fun getData() {
        // Without a connection it shows the network error and returns before any task is built, so
        // the progress bar is never shown.
        if (!NetworkUtil.isNetworkConnected(this)) {

            this.showNetworkError()
            return
        }

        // Success callback: hides progress, then replaces both lists and notifies their adapters.
        // Each section is then shown or emptied on its own. For example, 3 games and 0 news shows
        // the game list and the news empty-state layout.
        val task: Task<Pair<MutableList<Game>, MutableList<News>>> = Task<Pair<MutableList<Game>, MutableList<News>>>(
            { result: Pair<MutableList<Game>, MutableList<News>> ->

                this.hideProgress()

                this.games.clear()
                this.games.addAll(result.first)
                this.gameAdapter.notifyDataSetChanged()

                this.newsList.clear()
                this.newsList.addAll(result.second)
                this.newsAdapter.notifyDataSetChanged()

                // An empty result replaces the list and its "show more" button with the
                // empty-state layout; a later result with items brings them back.
                if(this.games.isEmpty()){
                    this.showEmptyGames()
                } else {
                    this.findViewById<RecyclerView>(R.id.rcGame).visibility = View.VISIBLE
                    this.findViewById<Button>(R.id.btnShowMoreGames).visibility = View.VISIBLE
                    this.findViewById<LinearLayout>(R.id.layoutEmptyGames).visibility = View.GONE
                }

                if(this.newsList.isEmpty()){
                    this.showEmptyNews()
                } else {
                    this.findViewById<RecyclerView>(R.id.rcNews).visibility = View.VISIBLE
                    this.findViewById<Button>(R.id.btnShowMOreNews).visibility = View.VISIBLE
                    this.findViewById<LinearLayout>(R.id.layoutEmptyNews).visibility = View.GONE
                }
            },

            { ex: Exception ->
                this.hideProgress()
                this.showServerError()

                Log.e(TAG, ex.message, ex)
            }
        )

        // Progress is shown before execute, which hides layoutMain until one of the callbacks
        // runs.
        this.showProgress()

        // Both searches get the same query and the same 0 and 5 arguments. The pair's first
        // element is games and the second is news, the order the success callback reads.
        task.execute { Pair(
            this.gameService.searchGames(this.search, 0, 5).toMutableList(),
            this.newsService.searchNews(this.search, 0, 5).toMutableList()
        ) }
    }

    /**
     * Hides the list and its show-more button and shows layoutEmptyGames; getData's success branch
     * reverses all three.
     */
    fun showEmptyGames(){
        this.findViewById<RecyclerView>(R.id.rcGame).visibility = View.GONE
        this.findViewById<Button>(R.id.btnShowMoreGames).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.layoutEmptyGames).visibility = View.VISIBLE
    }

    fun showEmptyNews(){
        this.findViewById<RecyclerView>(R.id.rcNews).visibility = View.GONE
        this.findViewById<Button>(R.id.btnShowMOreNews).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.layoutEmptyNews).visibility = View.VISIBLE
    }

    fun showProgress() {
        // Both visibility and show() are set on the progress bar; hideProgress undoes both and
        // brings layoutMain back.
        this.findViewById<NestedScrollView>(R.id.layoutMain).visibility = View.GONE
        this.findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE

        this.findViewById<ContentLoadingProgressBar>(R.id.progress).show()
    }

    fun hideProgress() {
        this.findViewById<NestedScrollView>(R.id.layoutMain).visibility = View.VISIBLE
        this.findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE

        this.findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
    }

    fun showNetworkError() {
        // showNetworkError and showServerError share layoutError and differ only in the message
        // and image they put into txtError and imgError.
        this.findViewById<NestedScrollView>(R.id.layoutMain).visibility = View.GONE
        this.findViewById<View>(R.id.layoutError).visibility = View.VISIBLE

        this.findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text = this.getString(R.string.err_NetworkNotFound)
        this.findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    fun showServerError() {
        this.findViewById<NestedScrollView>(R.id.layoutMain).visibility = View.GONE
        this.findViewById<View>(R.id.layoutError).visibility = View.VISIBLE

        this.findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text = this.getString(R.string.err_serverError)
        this.findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_server_error_content_primary)
    }


    /**
     * Restores layoutMain but leaves the progress bar as it is; callers run it before getData,
     * which manages progress itself.
     */
    fun hideError(){
        this.findViewById<View>(R.id.layoutError).visibility = View.GONE
        this.findViewById<NestedScrollView>(R.id.layoutMain).visibility = View.VISIBLE
    }
}
