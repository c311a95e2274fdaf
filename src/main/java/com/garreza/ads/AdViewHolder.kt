/*
 * Holds a native ad view as a RecyclerView row and exposes it as adView.
 */
package com.garreza.ads

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAdView

class AdViewHolder(val adView: NativeAdView)
    : RecyclerView.ViewHolder(adView) {
}
