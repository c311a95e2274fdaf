/*
 * Shows a feed of home videos with native ad rows mixed in: row 0 and every (adsDistance + 1)th
 * row after it hold an ad, and each row in between maps back onto homeVideos by subtracting the
 * ads that come before it. getItemViewType uses isAdView to pick the row type. onCreateViewHolder
 * builds either a video row with click handlers or an ad row via getAdView, and onBindViewHolder
 * fills in video text and images or asks adHelper to refresh the ad. getItemCount and every index
 * into homeVideos depend on isAdView, countAds and countAdsBefore, so those three must stay
 * consistent with each other.
 */
package com.garreza.adapter

import android.app.Activity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.ConfigRemote
import com.garreza.R
import com.garreza.activity.GameActivity
import com.garreza.activity.PlayerActivity
import com.garreza.ads.AdAdapterDefinition
import com.garreza.ads.AdViewHolder
import com.garreza.ads.IAdHelper
import com.garreza.isInstantApp
import com.garreza.model.HomeVideo
import com.garreza.model.Image
import com.garreza.showInstallPrompt
import com.google.android.gms.ads.nativead.NativeAdView
import com.squareup.picasso.Picasso

class HomeVideoAdapter(val context: Activity,
                       var homeVideos: List<HomeVideo>,
                       val adHelper: IAdHelper) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
                                                  AdAdapterDefinition {

  private val inflater = LayoutInflater.from(context)
  private val typeVideo = 1
  private val typeAd = 2
  /**
   * Number of video rows between two ads, read once from remote config with 12 as the default; it
   * must be above zero because countAds divides by it.
   */
  val adsDistance = ConfigRemote.getInt(context, "bigAdsDistance", 12)

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val txtTitleVideo = view.findViewById<TextView>(R.id.txtTitleVideo)
    val txtGameLabel = view.findViewById<TextView>(R.id.txtGameLabel)
    val txtCategory = view.findViewById<TextView>(R.id.txtCategory)
    val imgVideo = view.findViewById<ImageView>(R.id.imgVideo)
    val imgGame = view.findViewById<ImageView>(R.id.imgGame)
    val btnMore = view.findViewById<Button>(R.id.btnMore)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (viewType == typeVideo) {
      val view = inflater.inflate(R.layout.inflater_home_videos, parent, false)
      val holder = ViewHolder(view!!)

      // Listeners are set once per holder and read adapterPosition at click time, so a recycled
      // holder acts on the row it currently shows; a negative position means the row is no longer
      // bound, and the click is ignored.
      holder.btnMore.setOnClickListener {
        val index = holder.adapterPosition
        if (index >= 0) {
          // With adsDistance 12, position 14 has two ads before it (rows 0 and 13), so it maps to
          // homeVideos[12].
          val i = index - countAdsBefore(index)
          val video = homeVideos[i]
          GameActivity.start(context, video.game.gameId)
        }
      }

      holder.imgVideo.setOnClickListener {
        val index = holder.adapterPosition
        if (index >= 0) {
          val i = index - countAdsBefore(index)
          val video = homeVideos[i]
          if (!context.isInstantApp()) {
            PlayerActivity.start(context, video.video.id.videoId)
          } else {
            context.showInstallPrompt(16)
          }
        }
      }

      return holder
    }
    return getAdViewHolder(getAdView(parent, viewType))
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ViewHolder) {
      val index = position - countAdsBefore(position)
      val video = homeVideos[index]
      // Titles may carry HTML entities, so they are parsed rather than shown raw.
      holder.txtTitleVideo.text = Html.fromHtml(video.video.snippet.title)
      holder.txtGameLabel.text = video.game.gameLabel
      holder.txtCategory.text = video.game.categoryName
      // The launcher icon stays in place until Picasso finishes loading into the view.
      Picasso.get().load(video.video.snippet.thumbnails.medium.url).placeholder(R.drawable.ic_base_louncher_icon).into(holder.imgVideo)
      Picasso.get().load(video.game.getImage(Image.SIZE_320)).placeholder(R.drawable.ic_base_louncher_icon).into(holder.imgGame)
    }

    if (holder is AdViewHolder) {
      // The callback asks RecyclerView to rebind this same position.
      adHelper.refreshAdInList(holder.adView, { notifyItemChanged(position) })
    }
  }

  override fun getItemCount() = homeVideos.size + countAds()

  override fun getItemViewType(position: Int): Int {
    return if (isAdView(position)) {
      typeAd
    } else {
      typeVideo
    }
  }

  override fun isAdView(position: Int): Boolean {
    if (position == 0) return true
    // With adsDistance 12, ads sit at rows 0, 13, 26 and so on.
    return position % (adsDistance + 1) == 0
  }

  override fun countAds(): Int {
    if (homeVideos.isEmpty()) return 0
    // This is one leading ad plus one per full block of adsDistance videos; for example, 24 videos
    // give 3 ads and 27 rows, and the last ad is row 26 at the end of the list.
    return homeVideos.size / adsDistance + 1
  }

  override fun countAdsBefore(position: Int): Int {
    if (position == 0) return 1
    // Counts the ad rows at or before position; for a video row at 12 this is 1 (index 11), and at
    // 14 it is 2 (index 12).
    return position / (adsDistance + 1) + 1
  }

  override fun getAdView(parent: ViewGroup, adType: Int?): NativeAdView {
    val adView = inflater.inflate(R.layout.contentadview, parent, false) as NativeAdView
    adView.tag = 3
    adHelper.prepareVideoAdView(adView)
    return adView
  }

  override fun getAdViewHolder(adView: NativeAdView) = AdViewHolder(adView)
}
