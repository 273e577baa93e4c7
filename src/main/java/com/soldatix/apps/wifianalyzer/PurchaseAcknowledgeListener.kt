/*
 * Receives purchase acknowledgement results from MainSubActivity.processPurchases as one shared
 * object and discards them.
 */
package com.soldatix.apps.wifianalyzer

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

internal object PurchaseAcknowledgeListener :
    AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // The acknowledgement result is not used.
    }
}
