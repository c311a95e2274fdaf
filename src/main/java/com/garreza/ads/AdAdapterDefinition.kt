/*
 * Lets an adapter place ad rows in its list by building ad views and mapping positions around the
 * ad slots.
 */
package com.garreza.ads

import android.view.ViewGroup

import com.google.android.gms.ads.nativead.NativeAdView

interface AdAdapterDefinition {

    fun getAdView(parent: ViewGroup, adType: Int? = null) : NativeAdView
    fun getAdViewHolder(adView: NativeAdView) : AdViewHolder
    fun countAds() : Int
    fun countAdsBefore(position: Int) : Int
    fun isAdView(position: Int) : Boolean
}
