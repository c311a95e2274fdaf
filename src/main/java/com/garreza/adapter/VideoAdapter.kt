/*
 * Shows a list of videos in a RecyclerView with a single native ad row at position 1. isAdView
 * decides each row's type, and onCreateViewHolder builds either a video row or an ad view that the
 * IAdHelper has prepared. onBindViewHolder turns a row position back into a video index by
 * subtracting countAdsBefore. It also asks the helper to refresh ad rows.
 */
package com.garreza.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreza.R
import com.garreza.ads.AdAdapterDefinition
import com.garreza.ads.AdViewHolder
import com.garreza.ads.IAdHelper
import com.garreza.model.video.Video
import com.google.android.gms.ads.nativead.NativeAdView
import com.squareup.picasso.Picasso

class VideoAdapter(val context: Context,
        val video: Video,
        val adHelper : IAdHelper,
        val refreshCallback: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdAdapterDefinition {



    override fun getItemViewType(position: Int): Int {
        return if (isAdView(position)) typeAd else typeVideo
    }
    private val typeVideo = 1
    private val typeAd = 2

    val inflater : LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeAd) {
            val adView = getAdView(parent)
            getAdViewHolder(adView)
        } else {
            var view = inflater.inflate(R.layout.inflater_videos, parent, false)
            ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // The ad slot follows the first video, so an empty list shows nothing
        return if (video.items.isEmpty()) 0 else 1 + video.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ViewHolder) {
            // Example with three videos: there are four rows. Position 0 shows item 0, position 1
            // is the ad, and positions 2 and 3 show items 1 and 2 once one ad is subtracted.
            val item = video.items[position- countAdsBefore(position)]
            with (holder){
                // The title is parsed as HTML, so markup and entities in the snippet render as
                // text.
                txtVideo.text = Html.fromHtml(item.snippet.title)
                Picasso.get().load(item.snippet.thumbnails.medium.url)
                        .placeholder(R.drawable.ic_base_louncher_icon).into(imgThumb)
            }

        }else if (holder is AdViewHolder) {
            // When the helper runs the completion callback, this row's position is passed on to
            // refreshCallback.
            adHelper.refreshAdInList(holder.adView){
                refreshCallback(position)
            }
        }
    }



    /**
     * adType is ignored, so every ad row uses the same layout. The view is prepared for video
     * lists before getAdViewHolder wraps it.
     */
    override fun getAdView(parent: ViewGroup, adType: Int?): NativeAdView {
        val adView = inflater.inflate(R.layout.contentadview, parent, false) as NativeAdView
        adView.setTag(3)
        adHelper.prepareVideoAdView(adView)
        return adView
    }

    override fun getAdViewHolder(adView: NativeAdView): AdViewHolder {
        return AdViewHolder(adView)
    }

    override fun countAds(): Int {
        return 1
    }

    override fun countAdsBefore(position: Int): Int {
        return if (position <= 1) 0 else 1
    }

    override fun isAdView(position: Int): Boolean {
        return position == 1
    }

    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        val imgThumb : ImageView =  itemView.findViewById(R.id.imgVideo)
        val txtVideo : TextView = itemView.findViewById(R.id.txtTite)
    }

}
