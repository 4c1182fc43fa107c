/*
 * Wraps one interstitial ad unit from the MAX mediation library. load creates the ad and registers
 * this object as its listener, and the callbacks keep it loaded by reloading after each close or
 * display failure and retrying failed loads with growing delays. One Bundle carries the ad unit id
 * set in load plus the latest result name, and is sent to FranHelper analytics on every callback.
 * Display and close are forwarded to FranHelper's adListener. load must run before any other
 * method, since the ad is lateinit.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.Toast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.dorsaren.max.FranHelper
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.AdLogger

class InterstitialAd : MaxAdListener {

    private lateinit var interstitialAd: MaxInterstitialAd

    private var params = Bundle()
    /**
     * Counts load failures since the last success, kept as a Double so it can feed pow directly.
     */
    private var retryCount: Double = 0.0

    fun load(activity: Activity, adUnitId: String) {
        AdLogger.log()
        params.putString("adUnitId", adUnitId)
        interstitialAd = MaxInterstitialAd(adUnitId, activity)
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }

    fun isReady(): Boolean {
        return interstitialAd.isReady
    }

    private fun logEvent(result: String) {
        params.putString("result", result)
        FranHelper.getInstance().analytics?.logEvent("ad_interstitial", params)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun show() {
        AdLogger.log()
        if (interstitialAd.isReady) {
            interstitialAd.showAd()
        }
    }

    /**
     * Shows a non-cancelable spinner and a toast, waits three seconds off the main thread, then
     * dismisses the spinner and calls show on the UI thread; if the ad is still not ready then,
     * nothing is shown.
     */
    fun tryShow(activity: Activity) {
        val progress = Dialog(activity)
        progress.setContentView(ProgressBar(activity))
        progress.setCancelable(false)
        progress.show()
        GlobalScope.launch {
            activity.runOnUiThread {
                Toast.makeText(activity, "No available , Try again in 3 seconds", Toast.LENGTH_LONG).show()
            }
            delay(3000L)
            activity.runOnUiThread {
                progress.dismiss()
                show()
            }
        }
    }

    override fun onAdClicked(ad: MaxAd) {
        logEvent("onAdClicked")
        AdLogger.log()
    }

    override fun onAdLoaded(ad: MaxAd) {
        AdLogger.log()
        logEvent("onAdLoaded")
        retryCount = 0.0
    }

    override fun onAdDisplayed(ad: MaxAd) {
        logEvent("onAdDisplayed")
        AdLogger.log()
        FranHelper.getInstance().adListener?.onDisplayed()
    }

    override fun onAdHidden(ad: MaxAd) {
        logEvent("onAdHidden")
        AdLogger.log()
        interstitialAd.loadAd()
        FranHelper.getInstance().adListener?.onHidden()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logEvent("onAdLoadFailed")
        AdLogger.log()
        AdLogger.log()
        retryCount++
        // Exponential backoff, capped at 2^6 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(6.0, retryCount)).toLong())
        Handler().postDelayed({ interstitialAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logEvent("onAdDisplayFailed")
        AdLogger.log()
        interstitialAd.loadAd()
    }
}
