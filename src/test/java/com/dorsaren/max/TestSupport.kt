/*
 * Shared Robolectric scaffolding for the host tests. HostTest resets FranHelper and
 * PurchaseManager by reflection, then builds one activity per test. RecordingListener records
 * callbacks in order. The helpers reach private entry points, step the main looper or wait in real
 * time, and read Firebase analytics events and the content's views.
 */
package com.dorsaren.max

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.ads.PurchaseManager
import com.android.billingclient.api.BillingClient
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import listener.AdEventListener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A test on one activity, with the singletons reset. Destroying the activity afterwards cancels
 * the SDK start's pending steps, so none reaches the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected val listener = RecordingListener()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller and
     * activity.
     */
    protected val controller = Robolectric.buildActivity(Activity::class.java)
    protected lateinit var activity: Activity

    @Before
    fun setUp() {
        resetHelper(listener)
        // The reset comes first, so the activity's creation sees fresh singletons. setup then
        // drives the activity through create, start and resume.
        activity = controller.setup().get()
    }

    @After
    fun tearDown() {
        // A test may already have destroyed the activity itself, as
        // destroyingTheActivityCancelsThePendingBanner does.
        if (!activity.isDestroyed)
            controller.destroy()
    }
}

/** Every listener call, in order. */
class RecordingListener : AdEventListener {
    val calls = mutableListOf<String>()
    override fun onDisplayed() { calls += "onDisplayed" }
    override fun onHidden() { calls += "onHidden" }
    override fun onNoAd() { calls += "onNoAd" }
    override fun onAdReady() { calls += "onAdReady" }
    override fun onRewardEarned() { calls += "onRewardEarned" }
}

/**
 * This reads the live singleton on every access.
 */
val helper: FranHelper get() = FranHelper.getInstance()

/**
 * purchaseManager is a private static field of FranHelper, read through a null target.
 */
val purchaseManager: PurchaseManager
    get() = FranHelper::class.java.getDeclaredField("purchaseManager").apply { isAccessible = true }.get(null) as PurchaseManager

private fun setField(owner: Class<*>, target: Any?, name: String, value: Any?) =
    owner.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

/**
 * The singletons outlive a test: start each one as a new process would, with the given listener.
 */
fun resetHelper(listener: AdEventListener, reporting: Boolean = true) {
    // A null analytics turns reporting off, which withReportingOffARefusedStartSendsNoEvent
    // depends on.
    setField(FranHelper::class.java, helper, "analytics", if (reporting) Firebase.analytics else null)
    helper.adsDisabled = false
    for (ad in listOf("bannerAd", "interstitialAd", "rewardedAd"))
        setField(FranHelper::class.java, helper, ad, null)
    helper.setAdEventListener(listener)
    // lastShownAt and showCount are static, so they are set through a null target.
    setField(FranHelper::class.java, null, "lastShownAt", 0)
    setField(FranHelper::class.java, null, "showCount", 0)
    // The product details start again as an empty map.
    setField(PurchaseManager::class.java, purchaseManager, "productDetails", mutableMapOf<String, Any>())
    purchaseManager.billingClient = null
    // The recorded Firebase events outlive a test, as do the stub's catalogue and purchases, so
    // all are emptied here.
    Firebase.analytics.events.clear()
    BillingClient.catalogue.clear()
    BillingClient.purchases.clear()
}

/** What initAds does once the signature check matches. */
fun startSdk(activity: Activity, interstitial: String = "interstitial-unit") {
    // The companion's private onSdkInitialized takes the helper, the activity, four unit ids in
    // banner, native, interstitial and rewarded order, and the SDK configuration.
    FranHelper.Companion::class.java.getDeclaredMethod("onSdkInitialized", FranHelper::class.java,
        Activity::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, AppLovinSdkConfiguration::class.java)
        .apply { isAccessible = true }
        .invoke(FranHelper.Companion, helper, activity, "banner-unit", "native-unit", interstitial,
            "rewarded-unit", AppLovinSdkConfiguration())
}

/** The rewarded ad's load, as the SDK start does it at 8 s. */
fun loadRewarded(activity: Activity, adUnitId: String) {
    FranHelper::class.java.getDeclaredMethod("loadRewardedAd", Activity::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(helper, activity, adUnitId)
}

/**
 * Runs every message already due on the paused main looper, without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits in real time, as coroutine delays do, then runs what they posted to the main looper. */
fun waitReal(millis: Long) {
    // Sleeps on the test thread while other threads work, then runs what they posted.
    Thread.sleep(millis)
    idle()
}

/** Runs the main looper until the condition holds, for work done on other threads. */
fun idleUntil(condition: () -> Boolean) {
    // 200 rounds with a 50 ms sleep give the 10 s limit. idle runs before each check, so work
    // already posted is seen without sleeping.
    repeat(200) {
        idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met in 10 s")
}

/** The views of the activity's content that hold a view of the given type. */
fun Activity.containersOf(type: Class<out View>): List<ViewGroup> {
    val content = findViewById<ViewGroup>(android.R.id.content)
    // Only direct children of the content are searched, and a match needs the wanted view exactly
    // one level below them.
    return (0 until content.childCount).map { content.getChildAt(it) }
        .filterIsInstance<ViewGroup>()
        .filter { group -> (0 until group.childCount).any { type.isInstance(group.getChildAt(it)) } }
}

/**
 * Events are stored as name and Bundle pairs, in the order they were logged.
 */
fun events(name: String): List<Bundle> = Firebase.analytics.events.filter { it.first == name }.map { it.second }

/**
 * A missing result key gives null in the list.
 */
fun results(name: String): List<String?> = events(name).map { it.getString("result") }
