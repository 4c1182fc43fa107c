/*
 * Loads an AppLovin MAX native ad and shows it in a 60dp-high, horizontally centered frame.
 * loadNativeAd adds this frame to the activity's content view before any ad arrives. The class is
 * its own loader listener: each loaded ad replaces the frame's content, and the ad held before it
 * is first destroyed through the loader. Failures and clicks are only logged, which leaves the
 * frame empty or unchanged.
 */
package app.ads

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.logging.AdLogger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdkUtils

class MaxNativeAdBanner : MaxNativeAdListener() {

    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private var nativeAd: MaxAd? = null
    private lateinit var container: FrameLayout

    fun loadNativeAd(
        activity: Activity,
        adUnitId: String,
        gravity: Int = Gravity.TOP
    ) {
        AdLogger.log()
        val heightPx = AppLovinSdkUtils.dpToPx(activity, 60)
        container = FrameLayout(activity).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx
            )
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = FrameLayout.LayoutParams.WRAP_CONTENT
            }
            params.gravity = gravity or Gravity.CENTER_HORIZONTAL
            layoutParams = params
        }

        // The frame is attached right away, so it takes up its 60dp even when loading fails.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(container)

        nativeAdLoader = MaxNativeAdLoader(adUnitId, activity)
        nativeAdLoader.setNativeAdListener(this@MaxNativeAdBanner)
        nativeAdLoader.loadAd()
    }

    override fun onNativeAdLoaded(
        nativeAdView: MaxNativeAdView?,
        ad: MaxAd
    ) {
        AdLogger.log()
        // On the first load nativeAd is null and nothing is destroyed. Later loads free the old ad
        // before its reference is replaced.
        nativeAd?.let { nativeAdLoader.destroy(it) }
        nativeAd = ad
        container.removeAllViews()
        container.addView(nativeAdView)
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        AdLogger.log()
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        AdLogger.log()
    }
}
