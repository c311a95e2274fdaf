/*
 * Feeds a RecyclerView with a list of games interleaved with native ads. When an ad helper is
 * given, isAdView, countAds and countAdsBefore describe one fixed layout: an ad at position 0,
 * then one after every adsDistance games. onBindViewHolder uses countAdsBefore to map a list
 * position back to a game index. getItemViewType marks the first ad as the video type,
 * onCreateViewHolder inflates game rows itself and hands ad types to getAdView, and bound ad rows
 * ask the helper to refresh, reporting the position through refreshCallback. Without an ad helper
 * every position is a game.
 */
package com.garreza.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreza.ConfigRemote
import com.garreza.R
import com.garreza.ads.AdAdapterDefinition
import com.garreza.ads.AdViewHolder
import com.garreza.ads.IAdHelper
import com.garreza.model.ContentLanguage
import com.garreza.model.Game
import com.garreza.model.Image
import com.google.android.gms.ads.nativead.NativeAdView
import com.squareup.picasso.Picasso

class GameAdapter(
    val context: Context,
    val games: List<Game>,
    val adHelper: IAdHelper? = null,
    val refreshCallback: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AdAdapterDefinition {

    val inflater: LayoutInflater

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder treats any value other than
     * GAME_TYPE as an ad.
     */
    private val GAME_TYPE = 1
    private val AD_TYPE = 2
    private val AD_TYPE_VIDEO = 3

    /**
     * Holds a game row's views, looked up once when the row is inflated rather than on every bind.
     */
    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgGame: ImageView
        val txtGameName: TextView
        val txtSumary: TextView

        init {
            imgGame = view.findViewById(R.id.imgGame)
            txtGameName = view.findViewById(R.id.txtGameName)
            txtSumary = view.findViewById(R.id.txtSumary)
        }
    }

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Read once when the adapter is built, with 12 passed as the default.
     */
    private val adsDistance = ConfigRemote.getInt(context, "bigAdsDistance", 12)


    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == GAME_TYPE) {
            val view = inflater.inflate(R.layout.inflater_game2, parent, false)
            return GameViewHolder(view)
        }
        // Both ad types come here, and getAdView chooses the layout from the view type.
        return getAdViewHolder(getAdView(parent, viewType))
    }

    override fun getItemCount(): Int = games.size + countAds()

    override fun getItemViewType(position: Int): Int {
        if (isAdView(position)) {
            // Only the top ad gets the video type; later ads use AD_TYPE.
            if (position == 0) return AD_TYPE_VIDEO
            return AD_TYPE
        } else {
            return GAME_TYPE
        }
    }

    override
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GameViewHolder) {
            // Subtracting the ads at or before this row gives the game index, so position 1 maps
            // to game 0.
            val game = games[position - countAdsBefore(position)]
            // Sets the language before the label and summary are read; this changes the Game
            // object held in games, not just this row.
            if (context.resources.getBoolean(R.bool.isPortuguese)) {
                game.defaultLanguage = ContentLanguage.PT
            }
            holder.txtGameName.text = game.gameLabel

            val image = game.getImage(Image.SIZE_320)
            if (image != null) {
                Picasso.get().load(image)
                    .placeholder(R.drawable.ic_base_louncher_icon)
                    .into(holder.imgGame)
            } else {
                // A recycled row may still show, or be loading, the previous game's image.
                Picasso.get().cancelRequest(holder.imgGame)
                holder.imgGame.setImageResource(R.drawable.ic_base_louncher_icon)
            }

            // The summary is cleared explicitly on null so a recycled row does not keep the
            // previous game's text.
            if (game.getSummary() != null) {
                holder.txtSumary.text = game.getSummary()!!
            } else {
                holder.txtSumary.text = ""
            }
        }
        if (holder is AdViewHolder) {
            // The callback reports the position this row had when it was bound.
            adHelper!!.refreshAdInList(holder.adView){
                refreshCallback.invoke(position)
            }
        }
    }

    // Ads sit at the first position and then after every adsDistance games
    override fun isAdView(position: Int): Boolean {
        if (adHelper != null) {
            when {
                position == 0 -> return true
                // With adsDistance 12, positions 0, 13 and 26 are ads, leaving 12 game rows
                // between each pair.
                position % (adsDistance + 1) == 0 -> return true
            }
        }
        return false
    }

    override fun countAds(): Int {
        if (adHelper == null) {
            return 0
        } else {
            // One ad at the top plus one per full block of adsDistance games: 24 games with
            // distance 12 give 3 ads (positions 0, 13, 26) and 27 rows.
            return games.size / adsDistance + 1
        }
    }

    override fun countAdsBefore(position: Int): Int {
        return if (adHelper == null) {
            0
        } else {
            // Position 0 is the top ad itself; otherwise this counts the ad slots at or before the
            // position. With distance 12, position 12 gives 1 (game 11) and position 14 gives 2
            // (game 12).
            when {
                position == 0 -> 1

                else -> position / (adsDistance + 1) + 1
            }
        }
    }

    override fun getAdView(parent: ViewGroup, adType: Int?): NativeAdView {
        // The video layout is used only for the first ad in portrait; every other case inflates
        // the standard ad layout.
        if (adType != null && (adType == AD_TYPE_VIDEO && context.resources.getBoolean(R.bool.isPortrait))) {
            val nativeAdView = inflater.inflate(
                R.layout.contentadview,
                parent,
                false
            ) as NativeAdView
            adHelper!!.prepareVideoAdView(nativeAdView)
            return nativeAdView
        }
        val nativeAdView = inflater.inflate(R.layout.adview2, parent, false) as NativeAdView
        nativeAdView.tag = 1
        adHelper!!.prepareAdView(nativeAdView)
        return nativeAdView
    }

    override fun getAdViewHolder(adView: NativeAdView): AdViewHolder {
        return AdViewHolder(adView)
    }

}
