/*
 * Wraps one rewarded ad unit from the MAX mediation library with the same pattern as the
 * interstitial wrapper. load obtains the ad and registers this listener, closes and display
 * failures trigger a reload, and failed loads retry after a delay that doubles with each failure.
 * A shared Bundle holds the ad unit id and the latest result name for FranHelper analytics, logged
 * on every callback and also from canShow and show. Display, close and video completion are
 * forwarded to FranHelper's adListener. load must run first, since the ad is lateinit.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.Toast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.dorsaren.max.FranHelper
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.AdLogger

class RewardedAd : MaxRewardedAdListener {

    private lateinit var rewardedAd: MaxRewardedAd

    private var params = Bundle()
    private var retryCount: Double = 0.0

    fun load(activity: Activity, adUnitId: String) {
        params.putString("adUnitId", adUnitId)
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd.setListener(this)
        rewardedAd.loadAd()
    }

    /**
     * Starts a load when no ad is ready and returns readiness as it stands right now; the load
     * finishes later through onAdLoaded, so a false result does not wait for it.
     */
    fun canShow(): Boolean {
        logEvent("canShow")
        if (!rewardedAd.isReady) {
            rewardedAd.loadAd()
        }
        return rewardedAd.isReady
    }

    private fun logEvent(result: String) {
        params.putString("result", result)
        FranHelper.getInstance().analytics?.logEvent("ad_reward", params)
    }

    fun show() {
        logEvent("showAd")
        AdLogger.log()
        if (rewardedAd.isReady) {
            rewardedAd.showAd()
        }
    }

    /**
     * Works like show, but only after a five-second wait behind a non-cancelable spinner; show
     * still skips the ad if it is not ready by then.
     */
    fun tryShow(activity: Activity) {
        val progress = Dialog(activity)
        progress.setContentView(ProgressBar(activity))
        progress.setCancelable(false)
        progress.show()
        GlobalScope.launch {
            activity.runOnUiThread {
                Toast.makeText(activity, "No available , Try again in 5 seconds", Toast.LENGTH_LONG).show()
            }
            delay(5000L)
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
        logEvent("onAdLoaded")
        AdLogger.log()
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
        rewardedAd.loadAd()
        FranHelper.getInstance().adListener?.onHidden()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logEvent("onAdLoadFailed")
        AdLogger.log()
        retryCount++
        // Exponential backoff, capped at 2^6 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(6.0, retryCount)).toLong())
        Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logEvent("onAdDisplayFailed")
        AdLogger.log()
        rewardedAd.loadAd()
    }

    override fun onRewardedVideoStarted(ad: MaxAd) {
        logEvent("onRewardedVideoStarted")
        AdLogger.log()
    }

    override fun onRewardedVideoCompleted(ad: MaxAd) {
        logEvent("onRewardedVideoCompleted")
        AdLogger.log()
        // The reward is reported to adListener here, when the video completes; onUserRewarded
        // below only logs.
        FranHelper.getInstance().adListener?.onRewardEarned()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        logEvent("onUserRewarded")
        AdLogger.log()
    }
}
