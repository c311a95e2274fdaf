/*
 * Combines two ad helpers so a native ad view is filled by the primary helper when it holds an ad
 * and by the secondary one otherwise. Loading starts both helpers together and passes each of them
 * the same callback. Each view-preparing method first checks primaryAdHelper.containsAd(), and
 * that answer decides which helper fills the view. destroyAd releases both helpers.
 */
package com.garreza.ads

import android.view.View
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Adapta el uso de dos redes de anuncios. Si la primera red no sirve un anuncio, se usa la segunda.
 */
class TwoNetworksAdsAdapter(val primaryAdHelper : IAdHelper, val secondaryAdHelper: IAdHelper) : IAdHelper {
    override fun loadAd(callBack: (() -> Unit)?) {

        primaryAdHelper.loadAd(callBack)
        secondaryAdHelper.loadAd(callBack)
    }

    override fun loadAdInBackground() {
        // Relies on the default value IAdHelper declares for the callback parameter.
        loadAd()
    }

    override fun containsAd(): Boolean {
        // True when at least one helper holds an ad.
        return (primaryAdHelper.containsAd() || secondaryAdHelper.containsAd())
    }

    /**
     * Does nothing here; showing or hiding images is done through primaryAdHelper instead.
     */
    override fun showImages(view: View) {

    }

    override fun hideImages(view: View) {

    }

    override fun prepareAdView(adView: NativeAdView) {
         if(primaryAdHelper.containsAd()){
             primaryAdHelper.showImages(adView)
             primaryAdHelper.prepareAdView(adView)
        }else{
             // The primary helper's hideImages runs on the view before the secondary helper fills
             // that same view.
             primaryAdHelper.hideImages(adView)
             secondaryAdHelper.prepareAdView(adView)
        }
    }

    override fun prepareVideoAdView(adView: NativeAdView) {
        if(primaryAdHelper.containsAd()){
            primaryAdHelper.showImages(adView)
            primaryAdHelper.prepareVideoAdView(adView)
        }else{
            primaryAdHelper.hideImages(adView)
            secondaryAdHelper.prepareVideoAdView(adView)
        }
    }

    override fun refreshAdInList(adView: NativeAdView, callback: (() -> Unit)?) {
        if(primaryAdHelper.containsAd()){
            primaryAdHelper.showImages(adView)
            primaryAdHelper.refreshAdInList(adView, callback)
        }else{
            primaryAdHelper.hideImages(adView)
            secondaryAdHelper.refreshAdInList(adView, callback)
        }
    }

    override fun destroyAd() {
         primaryAdHelper.destroyAd()
        secondaryAdHelper.destroyAd()
    }
}
