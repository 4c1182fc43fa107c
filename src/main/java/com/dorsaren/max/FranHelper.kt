/*
 * Wraps AppLovin MAX ads, Firebase Analytics reporting and a purchase flow behind one process-wide
 * helper. initAds must run first: it compares the app's signing-certificate MD5 with a value from
 * the native library, and then either finishes the activity or starts billing and the SDK. Once
 * the SDK reports back, onSdkInitialized creates the banner, native and interstitial ads, then
 * later shows the banner and loads the rewarded ad. The show methods read the shared adsDisabled
 * flag and, for interstitials, a cooldown counter kept in the companion object.
 */
package com.dorsaren.max

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import app.ads.InterstitialAd
import app.ads.MaxBannerAd
import app.ads.MaxNativeAdBanner
import app.ads.PurchaseManager
import app.ads.RewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import listener.AdEventListener
import util.AdConfig
import app.logging.AdLogger
import org.json.JSONObject

class FranHelper private constructor() {

    /**
     * Stays null when initAds is called with enableReport false, so every analytics event below is
     * skipped in that case.
     */
    var analytics: FirebaseAnalytics? = null
        private set
    /**
     * When true, the show methods skip the SDK and only notify adListener, and isRewardedReady
     * reports true.
     */
    var adsDisabled: Boolean = false
    var adListener: AdEventListener? = null
        private set

    private var bannerAd: MaxBannerAd? = null

    /**
     * Supplied by the fran-max native library that the companion loads; initAds compares it with
     * the signature hash.
     */
    private external fun getMd5(): String
    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null


    /**
     * Returns true when ads are disabled and null before any rewarded ad has been created;
     * otherwise it returns canShow(). A loaded ad that cannot show yet also puts up a toast on the
     * UI thread.
     */
    fun isRewardedReady(activity: Activity): Boolean? {
        if (adsDisabled)
            return true
        if (rewardedAd != null && !rewardedAd!!.canShow()) {
            activity.runOnUiThread {
                showNoVideoToast(activity)
            }
        }
        return rewardedAd?.canShow()
    }

    /**
     * Hex-encodes the digest of each signing certificate; with several certificates only the last
     * one's hash is returned, and "error!" is returned when there are none or the algorithm is
     * unavailable.
     */
    private fun getSignatureHash(context: Context, type: String): String {
        val packageInfo =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        var hash = "error!"
        for (sgin in packageInfo.signatures) {
            val signature = sgin.toByteArray()
            try {
                val messageDigest = MessageDigest.getInstance(type)
                val digest = messageDigest.digest(signature)
                val sha = StringBuilder()
                for (aDigest in digest) {
                    // Adding 0x100 forces three hex digits so substring keeps two with a leading
                    // zero: byte 5 gives "105" and then "05", and byte -1 gives "1ff" and then
                    // "ff".
                    sha.append(Integer.toHexString(0x0100 + (aDigest.toInt() and 0x00FF)).substring(1, 3))
                }
                hash = sha.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

        }
        return hash
    }

    /**
     * Must be called before any show method, because it is the only place the ad objects and the
     * billing connection are set up.
     */
    fun initAds(activity: Activity, jsonObject: JSONObject, enableReport:Boolean = true) {
        if(enableReport){
            analytics = Firebase.analytics
        }
        val packageMd5 = getMd5()
        val apk = getSignatureHash(activity, "MD5")
        if (packageMd5 == apk) {
            // If this reports true, the method returns before billing and the SDK start, so no ad
            // objects are ever created.
            adsDisabled = AdConfig.getInstance().isEnabled(activity)
            if (adsDisabled)
                return
            purchaseManager.startBillingConnection(activity)
            AppLovinSdk.getInstance(activity).mediationProvider = AppLovinMediationProvider.MAX
            AppLovinPrivacySettings.setHasUserConsent(false, activity)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity)
            AppLovinPrivacySettings.setDoNotSell(true, activity)
            // The four ad unit IDs are read now because the SDK callback runs later and only
            // receives these strings.
            val bannerAdBottomStr = jsonObject.optString("bannerAdBottom")
            val nativeAdTopStr = jsonObject.optString("nativeAdTop")
            val interstitialAdStr = jsonObject.optString("interstitialAd")
            val rewardedAdStr = jsonObject.optString("rewardedAd")
            AppLovinSdk.getInstance(activity).initializeSdk { configuration ->
                onSdkInitialized(
                    this,
                    activity,
                    bannerAdBottomStr,
                    nativeAdTopStr,
                    interstitialAdStr,
                    rewardedAdStr,
                    configuration
                )
            }
        } else {
            // On a hash mismatch the failure is logged (only if analytics is set) and the calling
            // activity is closed.
            analytics?.logEvent("ad_init") { param("result", "0") }
            activity.finish()
        }

    }

    private fun createBannerAd(activity: Activity, adUnitId: String, gravity:Int = Gravity.BOTTOM):MaxBannerAd{
        AdLogger.log()
        val bannerAd = MaxBannerAd()
        bannerAd.loadBanner(activity, adUnitId, gravity)
        return bannerAd
    }

    /**
     * The interstitial object is created once and reused, so later calls only reload it.
     */
    private fun loadInterstitialAd(activity: Activity, adUnitId: String) {
        AdLogger.log()
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd()
        }
        interstitialAd?.load(activity, adUnitId)
    }

    private fun createNativeAd(activity: Activity, adUnitId: String, gravity:Int = Gravity.TOP):MaxNativeAdBanner{
        AdLogger.log()
        val nativeAd = MaxNativeAdBanner()
        nativeAd.loadNativeAd(activity, adUnitId, gravity)
        return nativeAd
    }

    private fun loadRewardedAd(activity: Activity, adUnitId: String) {
        AdLogger.log()
        if (rewardedAd == null) {
            rewardedAd = RewardedAd()
        }
        rewardedAd?.load(activity, adUnitId)
    }

    fun showAd(activity: Activity, productId:String = "fran_ad_not"){
        purchaseManager.launchPurchase(activity, productId)
    }

    fun setAdEventListener(callback: AdEventListener) {
        adListener = callback
    }

    fun showBannerAd(activity: Activity) {
        AdLogger.log()
        if (adsDisabled)
            return
        if (bannerAd != null) {
            if(!bannerAd!!.isShown())
                bannerAd?.show(activity)
        }
    }

    /**
     * With a ready ad it shows and counts it. Otherwise the first miss calls tryShow and stamps
     * the time, and later misses show a retry toast while still inside the cooldown. For example,
     * with lastShownAt 100, a call at 104 passes 106 >= 104 and shows the toast, while a call at
     * 107 resets the counters and reports onNoAd.
     */
    fun showInterstitialWithCooldown(activity: Activity) {
        AdLogger.log()
        if (adsDisabled)
        {
            adListener?.onNoAd()
            return
        }
        // Seconds since the epoch, truncated to Int so it can be compared with lastShownAt.
        val current: Int = (System.currentTimeMillis() / 1000).toInt()
        AdLogger.log("lastShowAd $lastShownAt, $showCount , $current")
        if (interstitialAd?.isReady() == true) {
            interstitialAd?.show()
            lastShownAt = current
            showCount += 1
        } else {
            if (lastShownAt == 0) { // Not loaded
                interstitialAd?.tryShow(activity)
                lastShownAt = current
            } else if (lastShownAt + cooldownSeconds >= current && showCount <= maxShowCount) {
                activity.runOnUiThread {
                    showRetryToast(activity)
                }
            } else {
                lastShownAt = 0
                showCount = 0
                adListener?.onNoAd()
            }
        }
        // Runs on every path except the ads-disabled one, so a banner that is not on screen is
        // shown again after each interstitial attempt.
        showBannerAd(activity)
    }

    fun showRewardedAd(activity: Activity) {
        AdLogger.log()
        // Both callbacks fire so that callers waiting for a reward can continue even though no ad
        // is shown.
        if (adsDisabled) {
            adListener?.onNoAd()
            adListener?.onAdReady()
            return
        }
        // isRewardedReady may itself put up the "No available Video" toast before tryShow runs.
        if (isRewardedReady(activity) == true) {
            rewardedAd?.show()
        } else
            rewardedAd?.tryShow(activity)
    }

    companion object {

        private const val maxShowCount = 3  //当前插屏最多展示次数
        private const val cooldownSeconds = 6 //当前插屏cd时间
        /**
         * Held in the companion, so the cooldown state is shared by the whole process; zero means
         * no attempt is pending.
         */
        private var lastShownAt = 0
        private var showCount = 0
        private var instantiated: Boolean = false

        /**
         * Shared by initAds, showAd and the floating window; startBillingConnection in initAds
         * must run before the others.
         */
        private val purchaseManager: PurchaseManager = PurchaseManager()

        @JvmStatic
        fun getInstance(): FranHelper {
            return SingletonHolder.instance
        }

        @JvmStatic
        fun getInstance3(): FranHelper {
            return SingletonHolder.instance //调用内部类 直接实例化
        }

        /**
         * Runs when the SDK calls back after initializeSdk. Only the banner is kept on the helper,
         * and the interstitial is stored inside loadInterstitialAd.
         */
        private fun onSdkInitialized(
            helper: FranHelper,
            activity: Activity,
            bannerAdBottomStr: String,
            nativeAdTopStr: String,
            interstitialAdStr: String,
            rewardedAdStr: String,
            configuration: AppLovinSdkConfiguration
        ) {
            helper.analytics?.logEvent("ad_init") {
                param("bannerAdBottomStr", bannerAdBottomStr)
                param("interstitialAdStr", interstitialAdStr)
                param("rewardedAdStr", rewardedAdStr)
                param("result", "1")
            }
            helper.bannerAd = helper.createBannerAd(activity, bannerAdBottomStr)
            helper.createNativeAd(activity, nativeAdTopStr)
            helper.loadInterstitialAd(activity, interstitialAdStr)
            // Staggers the work: the banner is shown at 3 seconds and the rewarded ad is loaded at
            // 8 seconds, both on the UI thread.
            val globalScopeJob: Deferred<Unit> = GlobalScope.async {
                delay(3000)
                activity.runOnUiThread{
                    helper.showBannerAd(activity)
                }
                delay(5000)
                activity.runOnUiThread{
                    helper.loadRewardedAd(activity, rewardedAdStr)
                }
            }
            // Activity-level lifecycle registration is only available from API 29, so on older
            // versions the delayed job is not cancelled when the activity is destroyed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.registerActivityLifecycleCallbacks(object :
                    Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                        AdLogger.log()
                    }

                    override fun onActivityPaused(activity: Activity) {
                        AdLogger.log()
                    }

                    override fun onActivityResumed(activity: Activity) {
                        AdLogger.log()
                    }

                    override fun onActivityStarted(activity: Activity) {
                        AdLogger.log()
                    }

                    override fun onActivityDestroyed(activity: Activity) {
                        globalScopeJob.cancel()
                    }

                    override fun onActivityStopped(activity: Activity) {
                        AdLogger.log()
                    }

                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                        AdLogger.log()
                    }
                })
            }
            activity.runOnUiThread {
                showFloatingWindow(activity)
            }
        }

        private fun showNoVideoToast(activity: Activity) {
            Toast.makeText(activity, "No available Video", Toast.LENGTH_LONG).show()
        }

        private fun showRetryToast(activity: Activity) {
            Toast.makeText(activity, "No available , Try again in 3 seconds", Toast.LENGTH_LONG)
                .show()
        }

        /**
         * The purchase button is only added once product details exist, followed by a query of
         * existing purchases.
         */
        private fun showFloatingWindow(activity: Activity) {
            if(purchaseManager.hasProductDetails()) {
                FranWindow(activity).addToWindow(activity)
                purchaseManager.queryPurchases()
            }
        }

        /**
         * Loads the library that provides getMd5 before any instance can call it.
         */
        init {
            System.loadLibrary("fran-max")
        }
    }

    /**
     * The holder's instance is created on first access, so getInstance builds the helper lazily.
     */
    private object SingletonHolder { //单例对象 instance 内部类
        var instance = FranHelper() // 在调用内部类时 instance 才会被实例化
    }

    /**
     * A second construction, for example through reflection, finds the flag already set and
     * throws.
     */
    init {
        //防反射破坏单例
        if (!instantiated)
            instantiated = true
        else throw Throwable("SingleTon is being attacked.")
    }
}
