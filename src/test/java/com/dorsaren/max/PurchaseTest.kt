/*
 * Robolectric tests of PurchaseManager and the remove-ads path against the billing stub. They
 * cover buying a catalogued product, asking for one the store lacks, acknowledging and then
 * querying a purchase, an already owned item turning ads off for good, and the floating FranWindow
 * bubble. Private callbacks are reached by reflection. Results are read from AdLogger's log lines,
 * toasts, AdConfig and the window manager's views.
 */
package com.dorsaren.max

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.ads.PurchaseManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.applovin.mediation.ads.MaxAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import util.AdConfig

class PurchaseTest : HostTest() {

    /** What initAds does behind the check: billing connects and asks for fran_ad_not. */
    private fun connectBilling(vararg products: String) {
        // Products join the stub's catalogue before the connection, so the product query that
        // follows can find them.
        BillingClient.catalogue.addAll(products)
        purchaseManager.startBillingConnection(activity)
        // Waits until hasProductDetails matches whether any product was given. With none, the flag
        // simply stays false.
        idleUntil { purchaseManager.hasProductDetails() == products.isNotEmpty() }
    }

    private fun purchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // onPurchasesUpdated is private and also takes the activity, so the test calls it by
        // reflection, standing in for the billing client.
        PurchaseManager::class.java.getDeclaredMethod("onPurchasesUpdated", Activity::class.java,
            BillingResult::class.java, MutableList::class.java)
            .apply { isAccessible = true }
            .invoke(purchaseManager, activity, BillingResult(responseCode), purchases)
    }

    /**
     * The match is on the message's end because AdLogger puts the caller's Class.method in front
     * of it.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("AdLogger").any { it.msg.endsWith(message) }

    /**
     * This is the line logged when a billing flow ends with the stub's USER_CANCELED code.
     */
    private val userCanceled = "billingResult.responseCode: ${BillingClient.BillingResponseCode.USER_CANCELED}"

    /**
     * Robolectric's shadow WindowManager lists every view added to the window, including the
     * bubble.
     */
    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun buyingACataloguedProductRunsTheBillingFlowWhichEndsUnpaid() {
        connectBilling("fran_ad_not")
        // The stub cancels the flow this starts, so ads stay on and the stored flag stays false.
        helper.showAd(activity)
        idleUntil { logged(userCanceled) }

        assertFalse(helper.adsDisabled)
        assertFalse(AdConfig.getInstance().isEnabled(activity))
    }

    @Test
    fun aProductTheStoreLacksIsQueriedOnceThenGivesTheToast() {
        connectBilling()
        helper.showAd(activity, "unknown_product")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // A short real wait gives a repeated query the time to show a second toast, which the
        // count below would catch.
        waitReal(300)

        assertEquals("商品不存在，请检查商店版本", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aNewPurchaseIsAcknowledgedAndOnceAcknowledgedQueryPurchasesTurnsAdsOff() {
        connectBilling("fran_ad_not")
        // The store holds an unacknowledged purchase, so the stub's acknowledgePurchase can find
        // it by its token.
        val purchase = Purchase("token-1", Purchase.PurchaseState.PURCHASED, false)
        BillingClient.purchases.add(purchase)

        purchasesUpdated(BillingClient.BillingResponseCode.OK, mutableListOf(purchase))
        idleUntil { purchase.isAcknowledged }
        // Acknowledging alone leaves ads on. Only the later queryPurchases turns them off.
        assertFalse(helper.adsDisabled)

        purchaseManager.queryPurchases()
        idleUntil { helper.adsDisabled }
    }

    @Test
    fun anOwnedItemTurnsAdsOffKeepsTheFlagAndEveryShowAnswersNoAd() {
        connectBilling("fran_ad_not")
        // ITEM_ALREADY_OWNED with a null purchase list is enough to turn ads off and store the
        // flag.
        purchasesUpdated(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null)

        assertTrue(helper.adsDisabled)
        assertTrue(AdConfig.getInstance().isEnabled(activity))
        helper.showBannerAd(activity)
        helper.showInterstitialWithCooldown(activity)
        helper.showRewardedAd(activity)
        assertEquals(true, helper.isRewardedReady(activity))
        idle()
        assertTrue(activity.containersOf(MaxAdView::class.java).isEmpty())
        // With ads off, the three show requests and the ready check add no banner view and give
        // exactly these three listener calls.
        assertEquals(listOf("onNoAd", "onNoAd", "onAdReady"), listener.calls)
    }

    @Test
    fun withTheProductKnownTheBubbleShowsTopRightAndItsClickStartsThePurchase() {
        connectBilling("fran_ad_not")
        startSdk(activity)
        idle()

        val bubble = windowViews().filterIsInstance<FranWindow>().single()
        val params = bubble.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP or Gravity.RIGHT, params.gravity)
        // The bubble sits at the top right, with y at one third of the screen height, so a 2400 px
        // screen gives y = 800.
        assertEquals(activity.resources.displayMetrics.heightPixels / 3, params.y)

        // Clicking the logo starts the purchase, which the stub ends as cancelled.
        bubble.findViewById<View>(R.id.fran_round_logo_iv).performClick()
        idleUntil { logged(userCanceled) }
    }

    @Test
    fun withNoProductKnownThereIsNoBubble() {
        connectBilling()
        startSdk(activity)
        idle()

        // With no product details, the start adds no bubble window.
        assertTrue(windowViews().none { it is FranWindow })
    }
}
