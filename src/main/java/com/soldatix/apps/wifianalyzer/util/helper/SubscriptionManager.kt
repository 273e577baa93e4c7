/*
 * Names the trial subscription that the app sells and checks purchases against that list. It also
 * passes two calls through to the billing client: starting a purchase, and handing the current
 * subscriptions to a purchases listener.
 */
package com.soldatix.apps.wifianalyzer.util.helper

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails

object SubscriptionManager {

    /**
     * The subscriptions that the paywall sells; the first one carries the free trial.
     */
    fun skuList(): List<String> = listOf(trialSku())

    fun trialSku(): String = "premium_year_trial"

    /**
     * Only the sku is checked, so a purchase of any other product is rejected whatever its state.
     */
    fun isValidPurchase(purchase: Purchase): Boolean = purchase.sku in skuList()

    fun launchPurchaseFlow(billingClient: BillingClient, activity: Activity, skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The purchase outcome is not returned here; it arrives later at the client's
        // PurchasesUpdatedListener.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Hands the current subscriptions to the listener, as if they had just been bought.
     */
    fun queryPurchases(listener: PurchasesUpdatedListener, billingClient: BillingClient) {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        listener.onPurchasesUpdated(purchasesResult.billingResult, purchasesResult.purchasesList)
    }
}
