/*
 * Stand-in for Google Play Billing (not served), with its Kotlin extensions. It answers unpaid:
 * it connects, knows only the products in [BillingClient.catalogue], which a test or the example
 * fills, ends every billing flow with USER_CANCELED, and holds no purchase unless a test's own call
 * adds one to [BillingClient.purchases]. Its callbacks arrive on the main looper.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here, while the real method turns on support for pending purchases.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(checkNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always answers OK. Unlike the real client, this one never calls
     * onBillingServiceDisconnected.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * The activity and params are ignored, so no purchase screen opens, where the real client
     * shows Google Play's purchase sheet for the product.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        mainHandler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /** The product ids the store sells. */
        val catalogue: MutableSet<String> = mutableSetOf()

        /** The purchases the store holds: none, unless a test adds one. */
        val purchases: MutableList<Purchase> = mutableListOf()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

class ProductDetails(val productId: String)

class Purchase(val purchaseToken: String, val purchaseState: Int, isAcknowledged: Boolean) {
    var isAcknowledged = isAcknowledged
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {

    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(checkNotNull(productDetails))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {

    class Product(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList: List<Product> = emptyList()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/**
 * Marks any stored purchase with the token as acknowledged, whatever its state, with no call to
 * Google Play, which the real call makes.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = BillingClient.purchases.find { it.purchaseToken == params.purchaseToken }
        ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
    purchase.isAcknowledged = true
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.productList.filter { it.productId in BillingClient.catalogue }.map { ProductDetails(it.productId) }
)

/**
 * The product type is ignored and every stored purchase is returned, while the real query returns
 * only purchases of the given type.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), BillingClient.purchases.toList())
