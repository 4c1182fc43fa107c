/*
 * Robolectric tests of the ad flows, driven through FranHelper and the Max ad classes. They check
 * the views added under the activity's content, the Firebase analytics events, the listener calls,
 * toasts and the progress dialog. Some timed steps follow looper time, moved by advance. Others
 * follow real time, waited out with idleUntil, waitReal or Thread.sleep and measured with
 * elapsedSince.
 */
package com.dorsaren.max

import android.os.Looper
import android.view.ViewGroup
import app.ads.MaxBannerAd
import app.ads.MaxNativeAdBanner
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AdsTest : HostTest() {

    /**
     * Moves the paused main looper's clock forward and runs every message that falls due by then.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Gives wall-clock milliseconds since an earlier System.nanoTime reading.
     */
    private fun elapsedSince(start: Long) = (System.nanoTime() - start) / 1_000_000

    @Test
    fun sdkStartShowsTheNativeAdAtOnceTheBannerAt3sAndLoadsTheRewardedAdAt8s() {
        val start = System.nanoTime()
        startSdk(activity)
        idle()

        // single fails unless exactly one ad_init event was logged. Its fields echo the unit ids
        // that startSdk passes, with result "1".
        val init = events("ad_init").single()
        assertEquals(listOf("1", "banner-unit", "interstitial-unit", "rewarded-unit"),
            listOf("result", "bannerAdBottomStr", "interstitialAdStr", "rewardedAdStr").map { init.getString(it) })
        assertEquals(1, activity.containersOf(MaxNativeAdView::class.java).size)
        assertTrue(activity.containersOf(MaxAdView::class.java).isEmpty())
        // The result is null, not false, because no rewarded ad is loaded before its 8 s load.
        assertNull(helper.isRewardedReady(activity))

        // The banner joins the content only after 3 s of real time, so the loop polls for it and
        // the elapsed time is checked afterwards.
        idleUntil { activity.containersOf(MaxAdView::class.java).isNotEmpty() }
        assertTrue(elapsedSince(start) >= 3000)
        // Asking to show the banner that is already in place adds no second container.
        helper.showBannerAd(activity)
        idle()
        assertEquals(1, activity.containersOf(MaxAdView::class.java).size)

        // The rewarded load is seen through its first ad_reward event, no earlier than 8 s after
        // the start.
        idleUntil { events("ad_reward").any { it.getString("adUnitId") == "rewarded-unit" } }
        assertTrue(elapsedSince(start) >= 8000)
        assertEquals(true, helper.isRewardedReady(activity))
    }

    @Test
    fun destroyingTheActivityCancelsThePendingBanner() {
        startSdk(activity)
        controller.destroy()
        // The activity is destroyed before the 3 s mark and the test then waits past it. No banner
        // container may appear.
        waitReal(3500)

        assertTrue(activity.containersOf(MaxAdView::class.java).isEmpty())
    }

    @Test
    fun theBannerJoinsTheContentLogsItsEventsAndPauseRefreshStopsReloading() {
        val banner = MaxBannerAd()
        banner.loadBanner(activity, "banner-unit")
        idle()
        banner.show(activity)
        assertTrue(banner.isShown())
        assertEquals(1, activity.containersOf(MaxAdView::class.java).size)

        // One refresh period passes while refresh is on, which logs a second onAdLoaded. After
        // pauseRefresh, two more periods log nothing, which gives exactly onAdLoaded, showAd,
        // onAdLoaded.
        advance(MaxAdView.REFRESH_MILLIS)
        banner.pauseRefresh()
        advance(2 * MaxAdView.REFRESH_MILLIS)

        assertEquals(listOf("onAdLoaded", "showAd", "onAdLoaded"), results("ad_banner"))
        assertTrue(events("ad_banner").all { it.getString("adUnitId") == "banner-unit" })
    }

    @Test
    fun theNativeAdKeepsA60dpSlotAndALoadedAdReplacesThePreviousOne() {
        val native = MaxNativeAdBanner()
        native.loadNativeAd(activity, "native-unit")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The native container is the last child added to the content. It is empty until the load
        // posted to the looper runs.
        val container = content.getChildAt(content.childCount - 1) as ViewGroup
        // The slot is 60 dp in pixels, so density 1.0 gives 60 px and density 2.0 gives 120 px.
        assertEquals((60 * activity.resources.displayMetrics.density).roundToInt(), container.layoutParams.height)
        assertEquals(0, container.childCount)

        idle()
        assertTrue(container.getChildAt(0) is MaxNativeAdView)
        val next = MaxNativeAdView(activity)
        // A second loaded ad replaces the first instead of being appended, so the container still
        // has one child, the new view.
        native.onNativeAdLoaded(next, MaxAd("native-unit"))
        assertEquals(1, container.childCount)
        assertSame(next, container.getChildAt(0))
    }

    @Test
    fun aReadyInterstitialShowsCallsTheListenerAndLoadsTheNextOne() {
        startSdk(activity)
        idle()
        helper.showInterstitialWithCooldown(activity)
        idle()

        // The ready interstitial shows and hides at once. Its log ends with a fresh onAdLoaded for
        // the next ad.
        assertEquals(listOf("onDisplayed", "onHidden"), listener.calls)
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdHidden", "onAdLoaded"), results("ad_interstitial"))
        assertTrue(events("ad_interstitial").all { it.getString("adUnitId") == "interstitial-unit" })
    }

    @Test
    fun anInterstitialNotReadyYetShowsTheProgressAndToastThenShowsAfter3s() {
        // Not idled: the interstitial's first load has not come back when the host asks.
        startSdk(activity)
        // The request comes before any idle, so the interstitial's first load is still pending.
        helper.showInterstitialWithCooldown(activity)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("No available , Try again in 3 seconds", ShadowToast.getTextOfLatestToast())
        assertTrue(listener.calls.isEmpty())

        // After the 3 s wait the ad shows and hides, and the progress dialog has closed.
        idleUntil { listener.calls.isNotEmpty() }
        assertEquals(listOf("onDisplayed", "onHidden"), listener.calls)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aBlankInterstitialBacksOffItsLoadsAndItsShowsEndInOnNoAdPastTheCooldown() {
        // A blank unit id makes every interstitial load fail, and each retry waits longer than the
        // last. The second failure lands between 1.9 and 2.1 s and the third between 5.9 and 6.1
        // s, which means waits of about 2 s, then 4 s.
        startSdk(activity, interstitial = "")
        idle()
        val failures = { results("ad_interstitial").count { it == "onAdLoadFailed" } }
        assertEquals(1, failures())
        advance(1900)
        assertEquals(1, failures())
        advance(200)
        assertEquals(2, failures())
        advance(3800)
        assertEquals(2, failures())
        advance(200)
        assertEquals(3, failures())

        helper.showInterstitialWithCooldown(activity)
        helper.showInterstitialWithCooldown(activity)
        // Two requests in a row give two toasts but only one dialog, because the second request
        // opens none.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // This is a real 7 s sleep, past the cooldown, after which the next request ends in onNoAd
        // at once.
        Thread.sleep(7000)
        helper.showInterstitialWithCooldown(activity)
        assertEquals(listOf("onNoAd"), listener.calls)
        // The reset makes the next one a first try again.
        helper.showInterstitialWithCooldown(activity)
        // That fresh first try opens a second dialog, which then closes on its own.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun aReadyRewardedAdShowsAndItsCompletedVideoEarnsTheReward() {
        // The rewarded ad is loaded directly, without startSdk, so no other ad is involved.
        loadRewarded(activity, "rewarded-unit")
        idle()
        assertEquals(true, helper.isRewardedReady(activity))
        helper.showRewardedAd(activity)
        idle()

        // The reward is earned between display and hide, and the reward log holds the start,
        // completion and reward steps.
        assertEquals(listOf("onDisplayed", "onRewardEarned", "onHidden"), listener.calls)
        assertTrue(results("ad_reward").containsAll(listOf("onRewardedVideoStarted", "onRewardedVideoCompleted", "onUserRewarded")))
        assertTrue(events("ad_reward").all { it.getString("adUnitId") == "rewarded-unit" })
    }

    @Test
    fun aRewardedAdNotReadyGivesTheNoVideoToastAndShowsAfter5s() {
        // Not idled: the load is still on its way.
        loadRewarded(activity, "rewarded-unit")
        // The request comes before the load returns. The no-video toast and the dialog appear at
        // once, then the 5 s retry toast, then the show.
        helper.showRewardedAd(activity)

        assertEquals("No available Video", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idleUntil { listener.calls.isNotEmpty() }
        assertTrue(ShadowToast.showedToast("No available , Try again in 5 seconds"))
        assertEquals(listOf("onDisplayed", "onRewardEarned", "onHidden"), listener.calls)
    }
}
