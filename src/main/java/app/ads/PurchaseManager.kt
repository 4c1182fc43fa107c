/*
 * Wraps Google Play Billing for one in-app product. startBillingConnection builds the
 * BillingClient, sends purchase updates to onPurchasesUpdated and, once setup reports OK, caches
 * product details for "fran_ad_not". launchPurchase takes the cached ProductDetails, fetching them
 * once if absent, then opens the billing flow and queries owned purchases again. Purchases from
 * the listener or from queryPurchases go through handlePurchase. startBillingConnection must run
 * first; until it does, billingClient is null and the other methods get no billing results.
 */
package app.ads

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.dorsaren.max.FranHelper
import app.logging.AdLogger
import util.AdConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseManager {
    /**
     * Null until startBillingConnection assigns it, and replaced by each later call to that
     * method.
     */
    var billingClient: BillingClient? = null
    /**
     * Filled only by queryProductDetails and keyed by product id, so a later result for the same
     * id replaces the earlier one.
     */
    private var productDetails:MutableMap<String,ProductDetails> = mutableMapOf<String,ProductDetails>()

    /**
     * Reached through the listener built in startBillingConnection, which captures the activity
     * for the already-owned branch.
     */
    private fun onPurchasesUpdated(activity: Activity,
                                   billingResult: BillingResult,
                                   purchases: MutableList<Purchase>?) {
        AdLogger.log()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            AdLogger.log()
            // handlePurchase suspends while acknowledging, so the reported purchases are handled
            // one after another in a background coroutine.
            GlobalScope.launch {
                launch {
                    for (purchase in purchases) {
                        handlePurchase(purchase,billingClient)
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //设置支付项目（广告移除）
            FranHelper.getInstance().adsDisabled = true
            // ITEM_ALREADY_OWNED comes with no Purchase object, so the owned state is applied here
            // directly.
            AdConfig.getInstance().removeAds(activity,true)

        }
        AdLogger.log("billingResult.responseCode: " + billingResult.responseCode)
    }

    /**
     * isFee works as a one-retry flag: the default true lets a missing product start a fetch, and
     * the retry passes false so that a second miss shows the toast instead of looping.
     */
    fun launchPurchase(activity: Activity, productId : String, isFee: Boolean=true) {
        AdLogger.log()
        var productDetail = productDetails.get(productId)
        //从此方法中启动结算 UI
        if (productDetail == null) {
            // Example: the first call for an uncached id queries its details, then calls itself
            // with false on the UI thread; if the query stored nothing, that second call reaches
            // the toast.
            if (isFee == true) {
                // Query the product first, then retry once on the UI thread
                GlobalScope.launch {
                    launch {
                        queryProductDetails(productId)
                        // launchBillingFlow takes an Activity and is started from the UI thread,
                        // so control returns there after the suspending query.
                        activity.runOnUiThread {
                            launchPurchase(activity, productId,false)
                        }
                    }
                }
            } else {
                Toast.makeText(activity,"商品不存在，请检查商店版本",Toast.LENGTH_LONG).show()
            }
        } else {
            AdLogger.log()
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    // fetched ProductDetails object
                    .setProductDetails(productDetail)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            // The result is null when no client exists, and that case falls to the else branch. A
            // responseCode of 0 is BillingResponseCode.OK.
            val responseCode = billingClient?.launchBillingFlow(activity, billingFlowParams)
            // responseCode contains the BillingResult from launchBillingFlow.
            if ( responseCode != null && responseCode.responseCode == 0 ) {
                AdLogger.log()
            } else {
                AdLogger.log()
            }
            // Runs as soon as the flow is launched, not when it ends; the outcome of the purchase
            // arrives later through onPurchasesUpdated.
            queryPurchases()
        }
    }

    fun startBillingConnection(activity: Activity) {
        AdLogger.log()
        //背景执行购买处理
        val listener = PurchasesUpdatedListener { billingResult: BillingResult, purchases : MutableList<Purchase>? ->
            onPurchasesUpdated(activity,
                billingResult,
                purchases) }
        billingClient = BillingClient.newBuilder(activity)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        AdLogger.log()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                AdLogger.log()
                AdLogger.log("billingResult.responseCode: " + billingResult.responseCode)
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK ) {
                    // The BillingClient is ready. You can query purchases here.
                    AdLogger.log()
                    // Preloads the product so that launchPurchase usually finds it in the cache.
                    // If setup fails, the cache stays empty and launchPurchase fetches the details
                    // itself.
                    GlobalScope.launch {
                        launch {
                            queryProductDetails("fran_ad_not")
                        }
                    }
                }
            }
            // Only logs; billingClient keeps the client that was built.
            override fun onBillingServiceDisconnected() {
                AdLogger.log()
            }
        })
    }

    /**
     * Only PURCHASED purchases lead to an action: an unacknowledged one is acknowledged, and an
     * acknowledged one sets adsDisabled.
     */
    suspend fun handlePurchase(purchase: Purchase, billingClient: BillingClient?) {
        AdLogger.log()
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            AdLogger.log()
            // Acknowledge purchase and grant the item to the user
            if (!purchase.isAcknowledged) {
                AdLogger.log()
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // The suspending acknowledgePurchase extension runs on IO. The result is null when
                // the billingClient passed in is null.
                val ackPurchaseResult = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
                if (ackPurchaseResult != null) {
                    if (ackPurchaseResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        AdLogger.log()
                    }
                }
                AdLogger.log()
            } else {
                AdLogger.log()
                // Within handlePurchase, only this branch sets adsDisabled.
                FranHelper.getInstance().adsDisabled = true
                
                AdLogger.log()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            AdLogger.log()
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            AdLogger.log()
        }
    }

    /**
     * True once details for any product have been cached.
     */
    fun hasProductDetails() : Boolean {
        if (productDetails.isNotEmpty()) {
            return true
        } else {
            return false
        }
    }


    /**
     * Queries owned INAPP purchases and passes only the first one in the list, if any, to
     * handlePurchase. It does nothing while billingClient is null.
     */
    fun queryPurchases(){
        AdLogger.log()
        if (  billingClient != null) {
            GlobalScope.launch {
                launch {
                    val queryPurchasesResult = billingClient!!.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build())
                    AdLogger.log()
                    if (queryPurchasesResult.purchasesList.isNotEmpty()) {
                        val purchase = queryPurchasesResult.purchasesList[0]
                        handlePurchase(purchase,billingClient)
                    }
                    AdLogger.log(queryPurchasesResult.toString())
                }
            }
        }
    }

    /**
     * Sends a one-product request and, when responseCode is 0, stores each returned ProductDetails
     * under its productId. With a null client or a nonzero code nothing is stored, and
     * launchPurchase then treats the product as missing.
     */
    private suspend fun queryProductDetails(productId: String, productType: String = BillingClient.ProductType.INAPP) {
        AdLogger.log()
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        val productDetail = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)

        productList.add(productDetail.build())
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
        queryProductDetailsParams.setProductList(productList)
        val  productDetailsResult = withContext(Dispatchers.IO) {
            billingClient?.queryProductDetails(queryProductDetailsParams.build())
        }
        // process returned productDetailsList
        if ( productDetailsResult != null && productDetailsResult.billingResult != null) {
            if ( productDetailsResult.billingResult.responseCode == 0 ) {
                AdLogger.log()
                // The !! asserts that a successful response carries a non-null list.
                val productDetailsList = productDetailsResult.productDetailsList!!
                for (productDetails in productDetailsList) {
                    AdLogger.log()
                    this.productDetails[productDetails.productId] = productDetails
                }
            }
        }
    }
}
