/*
 * Builds an AppLovin MAX banner inside a centered FrameLayout, then starts loading and
 * auto-refresh at once. The frame is attached to the activity's content view only when show is
 * called. loadBanner must run first, because it creates adView and container, which show,
 * pauseRefresh and attachContainer use. The class is the banner's own listener, so every SDK
 * callback, like show, writes a result name into the one shared eventParams bundle and logs it as
 * an ad_banner analytics event.
 */
package app.ads

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.logging.AdLogger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.dorsaren.max.FranHelper

class MaxBannerAd : MaxAdViewAdListener {

    private lateinit var adView: MaxAdView
    private var container: FrameLayout? = null
    private var shown = false
    /**
     * Reused for every event: loadBanner sets the adUnitId key once, and each event overwrites the
     * result key, so every logged event carries only its latest result.
     */
    private var eventParams = Bundle()

    fun loadBanner(
        activity: Activity,
        adUnitId: String,
        gravity: Int = Gravity.BOTTOM
    ) {
        eventParams.putString("adUnitId", adUnitId)
        adView = MaxAdView(adUnitId, activity).apply { setListener(this@MaxBannerAd) }
        // The banner view gets a fixed height of 60dp, converted to pixels for this screen's
        // density.
        val heightPx = AppLovinSdkUtils.dpToPx(activity, 60)
        adView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        adView.setExtraParameter("adaptive_banner", "true")
        adView.setLocalExtraParameter("adaptive_banner_width", 400)
        adView.adFormat.getAdaptiveSize(400, activity).height
        adView.loadAd()
        adView.startAutoRefresh()
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")

        container = FrameLayout(activity).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // In landscape the frame wraps the banner's width instead of spanning the whole
            // screen.
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = FrameLayout.LayoutParams.WRAP_CONTENT
            }
            // The caller's vertical gravity is combined with horizontal centering, so the default
            // gives a bottom-centered banner.
            params.gravity = gravity or Gravity.CENTER_HORIZONTAL
            layoutParams = params
            addView(adView)
        }
    }
    fun isShown() = shown

    fun show(activity: Activity) {
        trackResult("showAd")
        AdLogger.log()
        // Changes to the view tree must happen on the UI thread. Call show once per loadBanner,
        // since the container can have only one parent.
        activity.runOnUiThread {
            attachContainer(activity, this)
        }
    }
    // Tracking the ad result in firebase
    private fun trackResult(param: String) {
        eventParams.putString("result", param)
        FranHelper.getInstance().analytics?.logEvent("ad_banner", eventParams)
    }

    /**
     * Works only after loadBanner, because adView is lateinit until then.
     */
    fun pauseRefresh() {
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView.stopAutoRefresh()
    }

    private fun attachContainer(activity: Activity, banner: MaxBannerAd) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(banner.container)
        banner.shown = true
    }

    override fun onAdExpanded(ad: MaxAd?) {
        trackResult("onAdExpanded")
        AdLogger.log()
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        trackResult("onAdCollapsed")
        AdLogger.log()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        trackResult("onAdLoaded")
        AdLogger.log()
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        trackResult("onAdDisplayed")
        AdLogger.log()
    }

    override fun onAdHidden(ad: MaxAd?) {
        trackResult("onAdHidden")
        AdLogger.log()
    }

    override fun onAdClicked(ad: MaxAd?) {
        trackResult("onAdClicked")
        AdLogger.log()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        trackResult("onAdLoadFailed")
        AdLogger.log()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        trackResult("onAdDisplayFailed")
        AdLogger.log()
    }
}
