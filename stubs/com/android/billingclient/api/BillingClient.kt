/*
 * Stand-in for the Play Billing 3.x client API (not served): a plain local store in place of the
 * Play Store's billing service, with only the members that this app calls. Its product list (id to
 * price) is empty until the one who runs it adds products; it holds no purchase of its own, and its
 * purchase flow always ends unpaid (USER_CANCELED). Answers reach listeners on the main thread.
 * Each newBuilder() hands out the object itself, which build() returns.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object SkuType {
        const val SUBS = "subs"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    var isReady = false
        private set

    fun enablePendingPurchases() = this
    fun setListener(listener: PurchasesUpdatedListener) = apply { purchasesUpdatedListener = listener }
    fun build() = this

    /**
     * Setup always finishes OK and onBillingServiceDisconnected is never called here, unlike the
     * real client, whose connection to Google Play can fail or drop.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> products[sku]?.let { SkuDetails(it) } }
        mainHandler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * skuType is ignored and every stored purchase is returned, while the real client returns only
     * purchases of the asked type.
     */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), purchases.toList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        mainHandler.post {
            purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Acknowledgement always answers OK here; the real client can report an error.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged.add(params.purchaseToken)
        mainHandler.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        /** The store's products, id to price. */
        val products = LinkedHashMap<String, String>()
        /** The store's current purchases. */
        val purchases = ArrayList<Purchase>()
        /** Tokens of the purchases acknowledged. */
        val acknowledged: MutableSet<String> = ConcurrentHashMap.newKeySet()

        fun newBuilder(context: Context) = BillingClient()
    }
}

class BillingResult(val responseCode: Int)

class SkuDetails(val price: String)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetailsParams private constructor() {
    var skusList = emptyList<String>()
    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
    fun setType(type: String) = this
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    fun setSkuDetails(skuDetails: SkuDetails) = this
    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    var purchaseToken = ""
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
