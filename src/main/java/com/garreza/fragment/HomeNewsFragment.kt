/*
 * Shows a grid of news with ads mixed in and loads it in pages of 25 from a news service picked by
 * a language choice. getNews starts a Task that runs the service call for the current offset and
 * language. Its success callback appends the news, updates the adapter, moves index forward and
 * sets isMax on a short page; its error callback shows a server error. The scroll listener, retry
 * button, language group and onActivityCreated all start loads, with taskIsRunning and isMax
 * holding back repeats. The list, offset, end flag, layout state and language go into the Bundle
 * and come back in onCreateView, so a recreated fragment that already holds news does not fetch
 * again.
 */
package com.garreza.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.FixedGridLayoutManager
import com.garreza.OKUtil
import com.garreza.R
import com.garreza.SiteUtil
import com.garreza.Task
import com.garreza.adapter.HomeNewsAdapter
import com.garreza.ads.AdFactory
import com.garreza.ads.IAdHelper
import com.garreza.isInstantApp
import com.garreza.model.News
import com.garreza.model.NewsSaved
import com.garreza.service.OKNewsService
import com.garreza.service.interfaces.INewsService
import com.garreza.showInstallPrompt
import com.google.android.material.snackbar.Snackbar
import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class HomeNewsFragment : Fragment() {
    private lateinit var newsService: INewsService
    private lateinit var adapter: HomeNewsAdapter
    private lateinit var layoutManager: GridLayoutManager
    private val newsList: MutableList<News> = ArrayList()
    /**
     * The last Task started, kept so that a language change can cancel it while it is still
     * running.
     */
    private var task: Task<List<News>>? = null
    private lateinit var adHelper: IAdHelper
    /**
     * Becomes true once a page shorter than range arrives, and is reset only when the language
     * changes.
     */
    private var isMax = false
    /**
     * Offset sent to the service. After each page it equals the number of news held, so it runs 0,
     * 25, 50 and does not count ads.
     */
    private var index = 0
    private val range = 25
    /**
     * 0 loads all news, 1 uses getBrNews and 2 uses getNoBrNews.
     */
    private var sLanguage = 0
    /**
     * Set to true just before execute and back to false in both callbacks of the Task.
     */
    var taskIsRunning = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_homenews, container, false)
        // The adapter takes this helper, so it has to exist before the adapter is built.
        adHelper = AdFactory.getNewsAdHelperInstance(activity!!, true)
        adHelper.loadAdInBackground()
        newsService = OKNewsService(context!!)
        // Built before the restore block because the saved scroll state is applied to it there.
        // The span count comes from a resource and horizontal scrolling is turned off.
        layoutManager = object : FixedGridLayoutManager(context!!, context!!.resources.getInteger(R.integer.gridVideos)) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        // NEWS_SAVED is read with !!, which relies on onSaveInstanceState always writing it. The
        // radio buttons are set before the group's change listener is attached below, so restoring
        // the check does not clear the list and load again.
        if (savedInstanceState != null) {
            val newsSaved = savedInstanceState.getSerializable(NEWS_SAVED) as NewsSaved?
            newsList.addAll(newsSaved!!.lstSaved)
            index = savedInstanceState.getInt(INDEX_SAVED)
            isMax = savedInstanceState.getBoolean(IS_MAX_SAVED)
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LAYOUT_SAVED))
            sLanguage = savedInstanceState.getInt(S_LANGUAGE_SAVED, 0)
            rootView.findViewById<RadioButton>(R.id.rdAll).isChecked = sLanguage == 0
            rootView.findViewById<RadioButton>(R.id.rdBr).isChecked = sLanguage == 1
            rootView.findViewById<RadioButton>(R.id.RdUs).isChecked = sLanguage == 2
        }
        // The callback lets the adapter ask for a single position to be redrawn, but only while
        // the fragment is attached.
        adapter = HomeNewsAdapter(context!!, newsList, adHelper) { position ->
            if (isAdded) {
                adapter.notifyItemChanged(position)
            }
        }
        rootView.findViewById<RecyclerView>(R.id.rcHomeNews).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rcHomeNews).adapter = adapter
        rootView.findViewById<RecyclerView>(R.id.rcHomeNews).addOnItemTouchListener(
                OnItemTouchListener(activity!!, Events.OnItemClickListener { position, _ ->
                    if (!adapter.isAdView(position)) {
                        if (!context!!.isInstantApp()) {
                            // Adapter positions include ads; map back to the news list index
                            val index = position - adapter.countAdsBefore(position)
                            SiteUtil.openSite(context!!, newsList[index].link)
                        } else {
                            activity!!.showInstallPrompt(16)
                        }
                    }
                })
        )
        // Load the next page once the list can no longer scroll down
        rootView.findViewById<RecyclerView>(R.id.rcHomeNews).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The running flag keeps repeated scroll events at the bottom from starting a
                // second request for the same page, and isMax stops them after the last page.
                if (!rootView.findViewById<RecyclerView>(R.id.rcHomeNews).canScrollVertically(1) && !taskIsRunning && !isMax) {
                    getNews()
                }
            }
        })
        rootView.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // The network cache is cleared before every retry. With no connection, only a snackbar
            // appears and the error layout stays in place.
            OKUtil.clearCacheDir(context!!)
            if (NetworkUtil.isNetworkConnected(context)) {
                hideErrors()
                getNews()
            } else {
                Snackbar.make(rootView, R.string.err_NetworkNotFound, Snackbar.LENGTH_SHORT).show()
            }
        }
        rootView.findViewById<RadioGroup>(R.id.rgLanguage).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rdAll -> sLanguage = 0
                R.id.rdBr -> sLanguage = 1
                R.id.RdUs -> sLanguage = 2
            }
            // An in-flight load is cancelled before the offset goes back to 0 and the list is
            // emptied for the new language, whose pages start over.
            if (task != null && taskIsRunning) task!!.cancel(true)
            index = 0
            isMax = false
            newsList.clear()
            adapter.notifyDataSetChanged()
            getNews()
        }
        // Builds that are not Portuguese always use language 2 and hide the picker; a notification
        // extra selects language 1 instead while no news is held, so a list restored or kept in
        // another language keeps its own.
        if (!resources.getBoolean(R.bool.isPortuguese)) {
            sLanguage = 2
            rootView.findViewById<LinearLayout>(R.id.layoutLanguage).visibility = View.GONE
        } else if (newsList.isEmpty() && activity!!.intent.hasExtra("itNewsNotificationBR") && activity!!.intent.getBooleanExtra("itNewsNotificationBR", false)) {
            sLanguage = 1
        }
        return rootView
    }

    /**
     * Writes the same five keys that onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(NEWS_SAVED, NewsSaved(newsList))
        outState.putInt(INDEX_SAVED, index)
        outState.putBoolean(IS_MAX_SAVED, isMax)
        outState.putParcelable(LAYOUT_SAVED, layoutManager.onSaveInstanceState())
        outState.putInt(S_LANGUAGE_SAVED, sLanguage)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (newsList.isEmpty()) {
            if (sLanguage == 1) {
                // Checking rdBr makes the group's listener run, and that listener clears the list
                // and calls getNews, so there is no direct call in this branch.
                requireView().findViewById<RadioGroup>(R.id.rgLanguage).check(R.id.rdBr)
            } else getNews()
        }
    }

    fun getNews() {
        // Without a connection no Task starts and taskIsRunning stays as it was.
        if (!NetworkUtil.isNetworkConnected(context!!)) {
            showNetworkError()
            return
        }
        // The ad helper is asked to load again before each page.
        adHelper.loadAdInBackground()
        task = Task({ news ->
            val isEmpty = newsList.isEmpty()
            // Computed before addAll so the insert starts after the existing news and ads; e.g.
            // 25 news and 3 ads give 28.
            val position = newsList.size + adapter.countAds()
            newsList.addAll(news)
            // The new news and the ads placed among them.
            val number = adapter.itemCount - position
            if (isAdded) {
                // When the list was empty but the grid still showed items past the first, for
                // example right after a language switch, the whole adapter is rebound and scrolled
                // to the top. In every other case only the new range is announced.
                if (layoutManager.findLastVisibleItemPosition() > 0 && isEmpty) {
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rcHomeNews).scrollToPosition(0)
                } else adapter.notifyItemRangeInserted(position, number)
                // The views change only while the fragment is attached, but isMax, index and the
                // running flag are updated either way.
                hideProgress()
            }
            // A page shorter than range is the last one, e.g. a first page of 10.
            if (news.size < range) isMax = true
            index = newsList.size
            taskIsRunning = false
        }, { error ->
            taskIsRunning = false
            hideProgress()
            Log.e(TAG, error.message, error)
            showServerError()
        })
        showProgress()
        taskIsRunning = true
        // The service is chosen when the work runs, using the values of sLanguage and index at
        // that moment.
        task!!.execute({
            when (sLanguage) {
                1 -> newsService.getBrNews(index, range)
                2 -> newsService.getNoBrNews(index, range)
                else -> newsService.getNews(index, range)
            }
        })
    }

    /**
     * With no news yet, a full-screen spinner replaces the grid. Otherwise a second spinner
     * appears while the grid stays visible.
     */
    fun showProgress() {
        if (!isAdded) return
        if (newsList.isEmpty()) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rcHomeNews).visibility = View.GONE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).show()
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).show()
        }
    }

    /**
     * Shows the grid and hides both spinners, whichever of them showProgress used.
     */
    fun hideProgress() {
        if (!isAdded) return
        requireView().findViewById<RecyclerView>(R.id.rcHomeNews).visibility = View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).hide()
    }

    /**
     * The grid is replaced by the error layout, with the no-network text and image. hideErrors
     * reverses this.
     */
    fun showNetworkError() {
        if (!isAdded) return
        hideProgress()
        requireView().findViewById<RecyclerView>(R.id.rcHomeNews).visibility = View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text = getString(R.string.err_NetworkNotFound)
        requireView().findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_no_intenet_content_primary)
    }

    /**
     * Same layout as the network error, with the server-error text and image. The error callback
     * of getNews calls it after logging.
     */
    fun showServerError() {
        if (!isAdded) return
        hideProgress()
        requireView().findViewById<RecyclerView>(R.id.rcHomeNews).visibility = View.GONE
        requireView().findViewById<View>(R.id.layoutError).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutError).findViewById<TextView>(R.id.txtError).text = getString(R.string.err_serverError)
        requireView().findViewById<View>(R.id.layoutError).findViewById<ImageView>(R.id.imgError).setImageResource(R.drawable.ic_server_error_content_primary)
    }

    /**
     * Called by the retry button once a connection is found, just before getNews.
     */
    fun hideErrors() {
        if (!isAdded) return
        requireView().findViewById<View>(R.id.layoutError).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rcHomeNews).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and the restore in onCreateView.
         */
        const val NEWS_SAVED = "newsSaved"
        const val INDEX_SAVED = "indexSaved"
        const val IS_MAX_SAVED = "isMaxSaved"
        const val LAYOUT_SAVED = "layoutSaved"
        const val S_LANGUAGE_SAVED = "sLanguageSaved"
        private const val TAG = "newsActivity"
        /**
         * Returns a new fragment with no arguments, so all of its state comes from the Bundle or
         * from fresh loads.
         */
        fun getInstance(): HomeNewsFragment {
            return HomeNewsFragment()
        }
    }
}
