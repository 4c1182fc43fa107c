/*
 * Stand-in for the AppLovin MAX SDK (not served): native ads. A load gives a plain ad view for a
 * non-blank ad unit id and fails for a blank one, on the main looper.
 */
package com.applovin.mediation.nativeAds

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.loadOnMain

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}

    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}

    /**
     * This stub's loader never calls this, whereas the real SDK calls it when the user taps the
     * ad.
     */
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdView(context: Context) : FrameLayout(context)

class MaxNativeAdLoader(private val adUnitId: String, private val context: Context) {

    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd() = loadOnMain(adUnitId, { listener?.onNativeAdLoadFailed(adUnitId, it) }) {
        listener?.onNativeAdLoaded(MaxNativeAdView(context), MaxAd(adUnitId))
    }

    /**
     * A stand-in ad holds nothing to release.
     */
    fun destroy(ad: MaxAd) {}
}
