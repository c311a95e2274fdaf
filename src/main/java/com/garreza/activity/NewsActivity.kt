/*
 * Shows news search results for one search term in a grid, with ads placed among them by the
 * adapter, and loads further pages as the user scrolls. onCreate restores or starts the list, and
 * a scroll listener calls searchNews whenever the bottom is reached. searchNews hands a Task a
 * call to newsService.searchNews(search, index, range) and appends each page it gets back. The
 * fields newsList, index, isMax and taskIsRunning are shared by these paths and saved across
 * recreation, while progress and error views switch between the grid and an error layout.
 */
package com.garreza.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.garreza.FixedGridLayoutManager
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.SiteUtil
import com.garreza.Task
import com.garreza.adapter.HomeNewsAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.model.News
import com.garreza.model.NewsSaved
import com.garreza.service.OKNewsService
import com.garreza.service.interfaces.INewsService
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_news.*
import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class NewsActivity : AppCompatActivity() {
private lateinit  var adHelper:IAdHelper
    companion object {
        private const val TAG = "newsActivity"

        /**
         * Passes the search term as the IT_SEARCH extra and opens the screen with the
         * frag_in/frag_out custom animation.
         */
        fun start(activity: Activity, search: String) {
            val intent = Intent(activity, NewsActivity::class.java)
            intent.putExtra(IT_SEARCH, search)
            activity.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(activity, R.anim.frag_in, R.anim.frag_out)
                    .toBundle()
            )
        }
        const val IT_SEARCH = "itSearch"

        //saved
        const val NEWS_SAVED = "newsSaved"
        const val INDEX_SAVED = "indexSaved"
        const val IS_MAX_SAVED = "isMaxSaved"
        const val LAYOUT_SAVED = "layoutSaved"


    }
    private lateinit var adapter: HomeNewsAdapter
    /**
     * Keeps scroll events from starting a second request while one is pending. It is set just
     * before execute and cleared in both Task callbacks.
     */
    private var taskIsRunning: Boolean = false
    private var newsList = mutableListOf<News>()
    /**
     * Offset of the next page. After each successful page it equals newsList.size, so two full
     * pages of 25 give 50.
     */
    private var index: Int = 0
    /**
     * Page size for each request, and also the threshold that decides isMax.
     */
    private val range: Int = 25

    private lateinit var layoutManager: GridLayoutManager
    //search
    private var search: String = ""
    /**
     * Once true, no further page is requested by scrolling.
     */
    private var isMax: Boolean = false
    private var sLanguage: Int = 0
    private lateinit var newsService: INewsService
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        adHelper= AdFactory.getNewsAdHelperInstance(this,true)
        newsService = OKNewsService(this)

        // Takes the span count from the gridVideos integer resource and turns off horizontal
        // scrolling.
        layoutManager = object :
            FixedGridLayoutManager(this, resources.getInteger(R.integer.gridVideos) )
        {
            override fun canScrollHorizontally(): Boolean = false
        }


        setSupportActionBar(appbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_primary)
        //set search result
        if (intent.hasExtra(IT_SEARCH)) {
            // The !! assumes the IT_SEARCH extra holds a non-null string, as start puts it.
            search = intent.getStringExtra(IT_SEARCH)!!
            supportActionBar!!.title = getString(R.string.str_news) + " : $search"
        }
        // Restoring happens before the adapter is built, so the first layout already shows the
        // saved items and scroll position.
        if (savedInstanceState != null) {
            newsList.addAll((savedInstanceState.getSerializable(NEWS_SAVED) as NewsSaved).lstSaved)
            index = savedInstanceState.getInt(INDEX_SAVED)
            isMax = savedInstanceState.getBoolean(IS_MAX_SAVED)
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LAYOUT_SAVED))
        }
        // The callback refreshes the single row at the position the adapter reports.
        adapter = HomeNewsAdapter(this, newsList,adHelper) {
            adapter.notifyItemChanged(it)

        }
        rcHomeNews.layoutManager = layoutManager
        rcHomeNews.adapter = adapter


        val mOnClickListener = Events.OnItemClickListener { position: Int, view: View ->
            if (adapter.isAdView(position)) {
                // ad items open nothing
            } else {
                // Adapter positions count ads as well, so the ads before the tapped row are
                // subtracted. For example, position 10 with 2 ads before it opens newsList[8].
                val itemPos = position - adapter.countAdsBefore(position)
                SiteUtil.openSite(this@NewsActivity, newsList[itemPos].link)
            }

        }

        rcHomeNews.addOnItemTouchListener(
            OnItemTouchListener(
                this,
                mOnClickListener
            )
        )

        // Fires on every scroll. The three checks keep it to one request per reach of the bottom,
        // and none after the last page.
        rcHomeNews.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: androidx.recyclerview.widget.RecyclerView,
                dx: Int,
                dy: Int
            ) {

                // load the next page once the list can't scroll further down
                if (!rcHomeNews.canScrollVertically(1) && !taskIsRunning && !isMax)
                    searchNews()
            }
        })


        btnRetry.setOnClickListener {
            // The cache directory is cleared before the retry, so the request is not answered from
            // stale cached data.
            OKUtil.clearCacheDir(this)
            if (NetworkUtil.isNetworkConnected(this)) {
                hideErrors()
                searchNews()
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    R.string.err_NetworkNotFound,
                    Snackbar.LENGTH_SHORT
                )
                    .show()
            }
        }

        // Only a fresh start fetches the first page. A restored list keeps its index and isMax and
        // waits for scrolling.
        if (newsList.isEmpty())
            searchNews()

    }


    /**
     * Stores the list wrapped in NewsSaved, along with the paging offset, the end flag and the
     * layout manager's scroll state.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        outState.putSerializable(NEWS_SAVED, NewsSaved(newsList))
        outState.putInt(INDEX_SAVED, index)
        outState.putBoolean(IS_MAX_SAVED, isMax)
        outState.putParcelable(LAYOUT_SAVED, layoutManager.onSaveInstanceState())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Finishes on the home arrow, then still passes the item on to the superclass.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }


    fun searchNews() {
        // When offline, no request is made and taskIsRunning stays unchanged, so a later scroll or
        // retry can try again.
        if (!NetworkUtil.isNetworkConnected(this)) {
            showNetworkError()
            return
        }
        val task = Task<List<News>>(
            { result: List<News> ->
                run {
                    hideProgress()
                    // The insert position is the current news count plus the ads already shown,
                    // so 25 news items and 3 ads give position 28. It must be computed before
                    // addAll, which grows newsList.
                    val startAt = newsList.size + adapter.countAds()
                    newsList.addAll(result)
                    // The new news and the ads placed among them.
                    adapter.notifyItemRangeInserted(startAt, adapter.itemCount - startAt)
                    // A page shorter than range means nothing is left to fetch, so later bottom
                    // scrolls start no request.
                    if (result.size < range)
                        isMax = true

                    index = newsList.size
                    taskIsRunning = false
                }
            },
            { error: Exception ->

                run {
                    // index is left unchanged on failure, so the next attempt requests the same
                    // page again.
                    taskIsRunning = false
                    hideProgress()
                    Log.e(TAG, error.message, error)
                    showServerError()

                }
            }
        )
        // The progress view is chosen by whether any news is already shown.
        showProgress()
        taskIsRunning = true
        task.execute({ newsService.searchNews(search, index, range) })
    }

    fun showProgress() {
        // While the list is empty, a full-screen spinner replaces the grid. Otherwise a smaller
        // indicator sits alongside the content.
        if (newsList.isEmpty()) {
            progress.visibility = View.VISIBLE
            rcHomeNews.visibility = View.GONE
            progress.show()
        } else {
            progressContent.visibility = View.VISIBLE
            progressContent.show()

        }

    }

    fun hideProgress() {
        rcHomeNews.visibility = View.VISIBLE
        progress.visibility = View.GONE
        progress.hide()

        progressContent.visibility = View.VISIBLE
        progressContent.hide()

    }

    fun showNetworkError() {
        hideProgress()
        // The error layout takes the grid's place. hideErrors reverses this when Retry finds a
        // network.
        rcHomeNews.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        layoutError.findViewById<TextView>(R.id.txtError).text =
            getString(R.string.err_NetworkNotFound)
        layoutError.findViewById<ImageView>(R.id.imgError)
            .setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    fun showServerError() {
        hideProgress()
        rcHomeNews.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        layoutError.findViewById<TextView>(R.id.txtError).text =
            getString(R.string.err_serverError)
        layoutError.findViewById<ImageView>(R.id.imgError)
            .setImageResource(R.drawable.ic_server_error_content_primary)
    }

    fun hideErrors() {
        layoutError.visibility = View.GONE
        rcHomeNews.visibility = View.VISIBLE
    }

}
