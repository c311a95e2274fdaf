/*
 * Shows a news feed in a RecyclerView and, when an IAdHelper is supplied, mixes native ad rows
 * into it. getItemViewType asks isAdView which kind each adapter position is, onCreateViewHolder
 * inflates either a news row or a NativeAdView prepared by the helper, and onBindViewHolder turns
 * an adapter position back into a newsList index with countAdsBefore. getItemCount, isAdView and
 * countAdsBefore all depend on adsDistance, so they must stay consistent with each other for
 * indices to line up.
 */
package com.garreza.adapter

import android.content.Context
import android.os.Handler
import android.text.Html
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
import com.garreza.model.News
import com.google.android.gms.ads.nativead.NativeAdView
import com.squareup.picasso.Picasso

class HomeNewsAdapter(
    val context: Context,
    var newsList: List<News>,
    val adHelper: IAdHelper? = null,
    val refreshCallback: (pos: Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdAdapterDefinition {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    private val typeNews = 1

    private val typeAd = 2

    /**
     * Number of news rows between ads, read from ConfigRemote under bigAdsDistance with 12 passed
     * as the fallback.
     */
    private val adsDistance = ConfigRemote.getInt(context, "bigAdsDistance", 12)

    override fun getItemViewType(position: Int): Int {

        return if (isAdView(position)) typeAd else typeNews
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val txtTitle: TextView = view.findViewById(R.id.txtTitleNews)
        val txtDescricao: TextView = view.findViewById(R.id.txtDescricao)
        val imgNews: ImageView = view.findViewById(R.id.imgNews)
        val imgChannel: ImageView = view.findViewById(R.id.imgChannel)
        val txtChannel: TextView = view.findViewById(R.id.txtChannel)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            typeNews -> {
                val view = inflater.inflate(R.layout.inflater_home_news, parent, false)

                return ViewHolder(view)
            }
            else -> {
                getAdViewHolder(getAdView(parent, viewType))
            }
        }

    }

    /**
     * With adsDistance 12 and 30 news items, countAds gives 30 / 12 + 1 = 3, so 33 rows in total.
     */
    override fun getItemCount(): Int = newsList.size + countAds()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {

        if (holder is ViewHolder) {

            // Example with adsDistance 12: position 14 gives 14 / 13 + 1 = 2 ads before it, so it
            // shows newsList[12]; position 1 gives 1 ad, so newsList[0].
            val positionWithoutAds = pos - countAdsBefore(pos)

            val news = newsList[positionWithoutAds]

            // Each field is set in both branches because recycled rows would otherwise keep the
            // previous news item's text.
            if (!news.title.isNullOrBlank()) {
                holder.txtTitle.text = Html.fromHtml(news.title)
            } else {
                holder.txtTitle.text = ""
            }

            if (!news.description.isNullOrBlank()) {
                holder.txtDescricao.text = Html.fromHtml(news.description)
            } else {
                holder.txtDescricao.text = ""
            }

            if (news.channel != null && !news.channel.name.isNullOrBlank()) {
                holder.txtChannel.text = Html.fromHtml(news.channel.name)
            } else {
                holder.txtChannel.text = ""
            }

            if (news.image != null) {
                holder.imgNews.visibility = View.VISIBLE
                // The Picasso request is posted to the Handler rather than run inline, so it
                // starts after this bind call returns.
                val handler = Handler()
                handler.post {
                    Picasso.get().load(news.image)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .placeholder(R.drawable.ic_base_louncher_icon)
                        .into(holder.imgNews)
                }

            } else {
                holder.imgNews.visibility = View.GONE
            }

            if (news.channel != null && news.channel.image != null) {

                Picasso.get()
                    .load(news.channel.image)
                    .into(holder.imgChannel)

            } else {
                // Clearing the drawable keeps a recycled row from showing another channel's logo.
                holder.imgChannel.setImageDrawable(null)
            }


        }

        if (holder is AdViewHolder) {
            // adHelper is non-null here because ad holders are only created when isAdView returned
            // true, which needs a helper.
            adHelper!!.refreshAdInList(holder.adView) {
                refreshCallback(pos)
            }
        }
    }

    override fun isAdView(position: Int): Boolean {
        if (adHelper == null) return false
        // With a helper, position 0 is an ad, and after it every (adsDistance + 1)th position:
        // with 12, positions 0, 13, 26 and so on.
        if (position == 0) return true
        return position % (adsDistance + 1) == 0
    }

    override fun countAds(): Int {
        if (adHelper == null) return 0
        if (newsList.isEmpty()) return 0
        return newsList.size / adsDistance + 1
    }

    override fun countAdsBefore(position: Int): Int {
        if (adHelper == null) return 0
        if (position == 0) return 1
        return position / (adsDistance + 1) + 1
    }

    override fun getAdView(parent: ViewGroup, adType: Int?): NativeAdView {

        val view = inflater.inflate(R.layout.contentadview, parent, false)

        val adView = view as NativeAdView

        adView.tag = 3

        adHelper!!.prepareVideoAdView(adView)

        return adView
    }

    override fun getAdViewHolder(adView: NativeAdView): AdViewHolder {

        return AdViewHolder(adView)
    }
}
