/*
 * Stand-in for the AppLovin MAX SDK (not served): banner, interstitial and rewarded ads. An ad
 * loads for a non-blank ad unit id and fails for a blank one; each callback arrives on the main
 * looper. Showing a ready ad displays and hides it; a rewarded ad also plays its video and
 * rewards the user.
 */
package com.applovin.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.loadOnMain
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

private fun load(adUnitId: String, listener: MaxAdListener?, onLoaded: () -> Unit) =
    loadOnMain(adUnitId, { listener?.onAdLoadFailed(adUnitId, it) }, onLoaded)

class MaxAdView(private val adUnitId: String, context: Context) : FrameLayout(context) {

    private var listener: MaxAdViewAdListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            loadAd()
            mainHandler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    val adFormat: MaxAdFormat = MaxAdFormat.BANNER

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    /**
     * The stand-in asks no ad server, so extra parameters change nothing.
     */
    fun setExtraParameter(key: String, value: String?) {}

    fun setLocalExtraParameter(key: String, value: Any?) {}

    fun loadAd() = load(adUnitId, listener) { listener?.onAdLoaded(MaxAd(adUnitId)) }

    fun startAutoRefresh() {
        mainHandler.removeCallbacks(refresh)
        mainHandler.postDelayed(refresh, REFRESH_MILLIS)
    }

    fun stopAutoRefresh() {
        mainHandler.removeCallbacks(refresh)
    }

    companion object {
        const val REFRESH_MILLIS = 30_000L
    }
}

open class MaxInterstitialAd(private val adUnitId: String, context: Context) {

    protected var adListener: MaxAdListener? = null
    var isReady = false
        private set

    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }

    fun loadAd() = load(adUnitId, adListener) {
        isReady = true
        adListener?.onAdLoaded(MaxAd(adUnitId))
    }

    /**
     * This sends displayed and then hidden in one post and shows no screen, whereas the real SDK
     * opens a full-screen ad and sends hidden when the user closes it.
     */
    fun showAd() {
        if (!isReady)
            return
        isReady = false
        val ad = MaxAd(adUnitId)
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdDisplayed(ad)
            play(ad)
            adListener?.onAdHidden(ad)
        }
    }

    protected open fun play(ad: MaxAd) {}
}

class MaxRewardedAd private constructor(adUnitId: String, context: Context) :
    MaxInterstitialAd(adUnitId, context) {

    override fun play(ad: MaxAd) {
        val rewardedListener = adListener as? MaxRewardedAdListener ?: return
        rewardedListener.onRewardedVideoStarted(ad)
        rewardedListener.onRewardedVideoCompleted(ad)
        // The reward is always "reward" and 1 here, whereas the real SDK takes it from the ad
        // unit's settings.
        rewardedListener.onUserRewarded(ad, MaxReward("reward", 1))
    }

    /**
     * Each call gives a new ad here, whereas the real SDK gives back the same instance for the
     * same ad unit id.
     */
    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = MaxRewardedAd(adUnitId, context)
    }
}
