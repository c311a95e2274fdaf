/*
 * Builds a vertical home list whose rows run, in order: one horizontally scrolling row per Cms, a
 * native ad, a games header, then the games, with a further ad every adsDistance positions.
 * getItemViewType, onBindViewHolder and the click handlers each turn an adapter position back into
 * an index in itens or games by subtracting countAdsBefore, so isAdView, countAdsBefore, countAds
 * and getItemCount must stay consistent with one another. Each category row hosts its own
 * ItemCategoryAdapter and shares one view pool with the other rows. When a row is scrolled to its
 * end, it asks the scrollItem callback for more items. Callbacks are registered through
 * onSelectCms, onSelectGame and onScrollItem.
 */
package com.garreza.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreza.ConfigRemote
import com.garreza.R
import com.garreza.activity.GameAdapter
import com.garreza.ads.AdAdapterDefinition
import com.garreza.ads.AdViewHolder
import com.garreza.ads.IAdHelper
import com.garreza.model.Cms
import com.garreza.model.ContentLanguage
import com.garreza.model.Game
import com.garreza.model.Image
import com.garreza.model.ItemCms
import com.google.android.gms.ads.nativead.NativeAdView
import com.squareup.picasso.Picasso
import util.OnItemTouchListener

class CmsCategoryAdapter(
    val activity: Activity,
    var itens: List<Cms>,
    var games: List<Game>,
    val adHelper: IAdHelper,
    val refreshCallback: ((Int) -> Unit),
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AdAdapterDefinition {

    private val inflater = LayoutInflater.from(activity)
    /**
     * Shared by every category row's inner RecyclerView, so item views scrolled out of one
     * category can be reused by another.
     */
    private val pool = RecyclerView.RecycledViewPool()


    private val TYPE_CMS = 1
    private val TYPE_GAME = 2
    private val TYPE_HEADER_GAME = 3
    private val TYPE_AD = 4
    private val TYPE_SHORT_AD = 5

    /**
     * Remote config value, 12 when absent; it is used as a divisor and modulus below, so it has to
     * be positive.
     */
    private val adsDistance = ConfigRemote.getInt(activity, "bigAdsDistance", 12)
    /**
     * selectCms is read when a row holder is created to decide whether the button gets a listener,
     * so onSelectCms must be called before rows are created.
     */
    private var selectCms: ((Cms) -> Unit)? = null
    private var selectGame: ((String) -> Unit)? = null
    private var scrollItem: ((Int, Int, (List<ItemCms>) -> Unit) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        // With 3 itens and adsDistance 12: positions 0–2 are CMS, 3 is an ad, 4 is the header
        // (countAdsBefore is 1, so 4 equals 3 + 1), 5–15 are games, 16 is an ad and 17 is a game.
        return if (isAdView(position)) {
            TYPE_AD
        } else if (position < itens.size + countAdsBefore(position)) {
            TYPE_CMS
        } else if (position == itens.size + countAdsBefore(position)) {
            TYPE_HEADER_GAME
        } else {
            TYPE_GAME
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_CMS) {

            val view = inflater.inflate(R.layout.inflater_home_category2, parent, false)
            getCmsViewHolder(view)
        } else if (viewType == TYPE_GAME) {
            val view = inflater.inflate(R.layout.inflater_game2, parent, false)
            GameAdapter.GameViewHolder(view)
        } else if (viewType == TYPE_AD || viewType == TYPE_SHORT_AD) {
            getAdViewHolder(getAdView(parent, viewType))
        } else {
            ViewHolderHeader(
                inflater.inflate(R.layout.header_list, parent, false) as TextView
            )
        }

    }

    fun getCmsViewHolder(view: View): ViewHolder {
        val holder = ViewHolder(view)
        selectCms?.let {
            holder.btnMais.setOnClickListener {
                // The holder may since have been rebound, so the position is read at click time
                // rather than captured.
                val position = holder.adapterPosition
                val cms = itens[position - countAdsBefore(position)]
                selectCms!!.invoke(cms)
            }
        }



        holder.rcItemCategory.addOnItemTouchListener(OnItemTouchListener(activity) { pos, _ ->

            val position = holder.adapterPosition
            // adapterPosition is -1 while the holder has no bound position, which would otherwise
            // index outside itens.
            if (position < 0) return@OnItemTouchListener
            val index = position - countAdsBefore(position)
            // pos is a position in the inner list; touching past the last loaded item opens the
            // whole category instead of a game.
            if (pos < itens[index].items.size) {
                if (position > -1) {
                    selectGame?.let {
                        selectGame?.invoke(itens[index].items[pos].gameId)
                        Log.i("Adt", "Item selected")
                    }
                }
            } else {
                selectCms?.invoke(itens[index])
            }

        })

        // Requests the next page once the last loaded item of this row becomes visible.
        holder.rcItemCategory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val position = holder.adapterPosition
                val manager = recyclerView.layoutManager as LinearLayoutManager

                if (position > -1) {
                    scrollItem?.let {
                        val itemCms = itens[position - countAdsBefore(position)]
                        if (manager.findLastVisibleItemPosition() == itemCms.items.size - 1) {
                            // The flag is kept per holder, so further scroll events during a
                            // pending request do not start another one; only the callback clears
                            // it.
                            if (!holder.taskIsRunning) {
                                holder.taskIsRunning = true
                                holder.progress.visibility = View.VISIBLE
                                // The current item count is passed as the page argument, and new
                                // items are appended and inserted from the old size onward, in the
                                // adapter of this category even if the row was rebound meanwhile.
                                val itemAdapter = recyclerView.adapter!!
                                scrollItem!!.invoke(itemCms._id, itemCms.items.size) { items ->
                                    val pos = itemCms.items.size
                                    itemCms.items.addAll(items)
                                    itemAdapter.notifyItemRangeInserted(pos, items.size)
                                    holder.taskIsRunning = false
                                    holder.progress.visibility = View.GONE
                                }

                            }
                        }
                    }
                }
            }


        })

        // Vertical scrolling is refused so the outer list keeps handling vertical gestures.
        val layoutManager = object : LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.setInitialPrefetchItemCount(15)
        with(holder.rcItemCategory) {
            this.layoutManager = layoutManager
            isNestedScrollingEnabled = false
            setRecycledViewPool(pool)
            setHasFixedSize(true)
        }

        return holder
    }

    fun onSelectGame(selectGame: (String) -> Unit) {
        this.selectGame = selectGame
    }

    fun onSelectCms(selectCms: (Cms) -> Unit) {
        this.selectCms = selectCms
    }

    fun onScrollItem(listener: (id: Int, page: Int, (List<ItemCms>) -> Unit) -> Unit) {
        this.scrollItem = listener
    }


    /**
     * For 3 itens, 12 games and adsDistance 12 this is 3 + 1 + 12 + 2 = 18, so the last game sits
     * at position 17.
     */
    override fun getItemCount(): Int {
        // Without games there are no ad or header rows, so positions map straight onto itens. With
        // games, the header row and every ad are counted too.
        return if (games.isNullOrEmpty()) itens.size else itens.size + 1 + games.size + countAds()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For CMS rows countAdsBefore is 0, so the index equals the position.
        val index = position - countAdsBefore(position)

        if (holder is ViewHolder) {
            val cms = itens[index]
            holder.txtCategory.text = cms.name
            holder.addAdapter(ItemCategoryAdapter(activity, cms.items))
        } else if (holder is GameAdapter.GameViewHolder) {
            // Subtracts the CMS rows, the header and the ads; at position 17 in the earlier
            // example countAdsBefore is 2, so the index is 17 - (3 + 1 + 2) = 11.
            var game = games[position - (itens.size + 1 + countAdsBefore(position))]

            // Mutates the shared Game object, so the language choice persists beyond this bind.
            if (activity.resources.getBoolean(R.bool.isPortuguese)) {
                game.defaultLanguage = ContentLanguage.PT
            }

            holder.txtGameName.text = game.gameLabel
            // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory for the
            // game images.
            game.getImage(Image.SIZE_320)?.let { uri ->
                Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.ic_base_louncher_icon)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imgGame)
            }

            game.getSummary()?.let {
                holder.txtSumary.text = game.getSummary()
            }
        } else if (holder is AdViewHolder) {
            // The position is captured at bind time and handed to refreshCallback when the helper
            // refreshes this ad.
            adHelper.refreshAdInList(holder.adView, { refreshCallback(position) })
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnMais = view.findViewById<Button>(R.id.btnMais)!!
        val txtCategory = view.findViewById<TextView>(R.id.txtCategory)!!
        val rcItemCategory = view.findViewById<RecyclerView>(R.id.rcItemCategory)!!
        var progress = view.findViewById<ContentLoadingProgressBar>(R.id.progress)!!
        /**
         * Set while a page request for this row is pending; it stays with the holder when the
         * holder is recycled.
         */
        var taskIsRunning = false

        fun addAdapter(adapter: ItemCategoryAdapter) {
            rcItemCategory.adapter = adapter
        }
    }

    public class ViewHolderHeader(private val textView: TextView) : RecyclerView.ViewHolder(textView)

    // One ad right after the CMS rows, then one every adsDistance positions after the games header
    override fun isAdView(position: Int): Boolean {
        if (position == itens.size) {
            return true
        } else if (position > itens.size + 1) {
            // Offsets are measured from the header row; the strict comparison excludes the header
            // itself at offset 0.
            return (position - (itens.size + 1)) % adsDistance == 0
        }
        return false
    }

    override fun countAdsBefore(position: Int): Int {
        if (position < itens.size) {
            return 0
        } else if (position == itens.size) {
            // The ad at position itens.size counts itself.
            return 1
        } else {
            // Position 16 with 3 itens and distance 12 gives (16 - 4) / 12 + 1 = 2, counting the
            // ad at 3 and the ad at 16 itself.
            return ((position - (itens.size + 1)) / adsDistance) + 1
        }
    }

    // The ad after the CMS rows, then one after every adsDistance - 1 games that another game follows
    override fun countAds() = 1 + (games.size - 1) / (adsDistance - 1)

    override fun getAdView(parent: ViewGroup, adType: Int?): NativeAdView {
        var view: NativeAdView? = null
        if (adType == TYPE_SHORT_AD) {
            view =
                inflater.inflate(R.layout.short_adview, parent, false) as NativeAdView
            // The tag marks the short layout as 2 and the full layout as 1.
            view.tag = 2
        } else {
            view = inflater.inflate(R.layout.adview2, parent, false) as NativeAdView
            view.tag = 1

        }
        // The helper prepares each view before it is wrapped in an AdViewHolder and later
        // refreshed in onBindViewHolder.
        adHelper.prepareAdView(view)
        return view
    }

    override fun getAdViewHolder(adView: NativeAdView): AdViewHolder {
        return AdViewHolder(adView)
    }
}
