/*
 * Shows a subscription offer screen once a Google Play Billing connection is ready, then hands
 * control back to MainActivity. onCreate builds the BillingClient and starts the connection.
 * onBillingSetupFinished then requests subscription SKU details, queries existing purchases
 * through SubscriptionManager, inflates the layout and wires the views, or leaves the screen if
 * setup fails. Purchase updates arrive in onPurchasesUpdated, which passes successful ones to
 * processPurchases for validation, event logging and acknowledgement. The close button, a failed
 * setup and a lost billing connection all leave through onBackPressed, which opens MainActivity
 * and logs a not-subscribed status.
 */
package com.soldatix.apps.wifianalyzer

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics

import com.soldatix.apps.wifianalyzer.util.helper.EventLogger
import com.soldatix.apps.wifianalyzer.util.helper.SubscriptionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainSubActivity : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Nullable until onCreate builds it; later calls use !! and depend on onCreate having run
     * first.
     */
    private var billingClient: BillingClient? = null
    /**
     * Replaced by the list returned from querySkuDetails and filled asynchronously; the subscribe
     * button reads only index 0, and while the list is empty it shows a toast instead of a
     * purchase flow.
     */
    private var listSkuDetails: ArrayList<SkuDetails> = ArrayList()
    private lateinit var analytics: FirebaseAnalytics

    // The first tap on the close button starts a second countdown; the next one leaves the screen.
    private var firstCloseTap = true

    /**
     * Runs in a new coroutine on the IO dispatcher. A PURCHASED entry that passes
     * SubscriptionManager.isValidPurchase opens MainActivity and finishes this screen, while any
     * other purchase state logs Not_Subscription.
     */
    private fun processPurchases(billingClient: BillingClient, purchasesResult: Set<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            for (purchase: Purchase in purchasesResult) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Invalid purchases are skipped without logging any status.
                    if (!SubscriptionManager.isValidPurchase(purchase)) {
                        continue
                    }
                    startActivity(Intent(this@MainSubActivity, MainActivity::class.java))
                    this@MainSubActivity.finish()

                    // Only the trial SKU triggers the FreeYearSuccess event and the Free_Trial
                    // status.
                    if (purchase.sku == SubscriptionManager.trialSku()) {
                        EventLogger.logEvent(
                            analytics,
                            "FreeYearSuccess"
                        )
                        EventLogger.logStatus(
                            "Status_Subscription",
                            "Free_Trial",
                            this@MainSubActivity
                        )
                    }

                    // Already acknowledged purchases skip this request; the result goes to
                    // PurchaseAcknowledgeListener, which ignores it.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            PurchaseAcknowledgeListener
                        )
                    }
                } else {
                    EventLogger.logStatus(
                        "Status_Subscription",
                        "Not_Subscription",
                        this@MainSubActivity
                    )
                }
            }
        }

    /**
     * Returns at once with an empty list that the callback fills later, so callers see SKUs only
     * after onSkuDetailsResponse runs; a response code other than OK leaves the list empty.
     */
    private fun querySkuDetails(skuList: List<String>): ArrayList<SkuDetails> {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val listSkuDetails = ArrayList<SkuDetails>()


        billingClient!!.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: List<SkuDetails>?
                ) {
                    when (billingResult.responseCode) {
                        BillingResponseCode.OK -> {
                            if (skuDetailsList!!.isNotEmpty()) {
                                for (skuDetail in skuDetailsList) {
                                    listSkuDetails.add(skuDetail)
                                }
                            }
                            // The policy text quotes the price of the first SKU returned; with no
                            // SKUs the layout's own text stays.
                            if (listSkuDetails.size > 0) {
                                findViewById<TextView>(R.id.textPolicy).setText(
                                    "When upgrade to our premium version, you will have full access to all app features with no limit and no ads. We offer 3-day free trial, during this time you can experience all features and cancel without paying anything. After 3 days, ${listSkuDetails[0].price} will be charged to your Google account at confirmation of purchase. Subscription automatically renews unless auto-renew is turned off at least 24-hours before the end of the current period. You can manage your subscription at your account setting."
                                )
                            }
                        }
                    }

                }
            }
        )
        return listSkuDetails
    }

    private fun setupViews() {
        // Eight seconds with one-second ticks, and the integer division truncates, so a tick at
        // 7990 ms shows 7. When the timer finishes, the label hides and the close icon appears.
        val timer = object : CountDownTimer(8000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.textTimeLeft).text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.textTimeLeft).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.imageClose).visibility = View.VISIBLE
            }
        }
        timer.start()

        findViewById<AppCompatImageView>(R.id.imageClose).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The first tap hides the icon, shows the countdown again for four seconds and
                    // swaps the background to sub2 and the button image to img_try; a later tap
                    // leaves through onBackPressed.
                    if(firstCloseTap){
                        firstCloseTap = false
                        findViewById<TextView>(R.id.textTimeLeft).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.imageClose).visibility = View.GONE

                        val timerClose = object : CountDownTimer(4000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                findViewById<TextView>(R.id.textTimeLeft).text = (millisUntilFinished / 1000).toString()
                            }

                            override fun onFinish() {
                                findViewById<TextView>(R.id.textTimeLeft).visibility = View.GONE
                                findViewById<AppCompatImageView>(R.id.imageClose).visibility = View.VISIBLE
                            }
                        }
                        timerClose.start()

                        findViewById<ConstraintLayout>(R.id.subContentLayout).setBackgroundResource(R.drawable.sub2)
                        findViewById<AppCompatImageView>(R.id.btnSubscription).setImageResource(R.drawable.img_try)
                    }else{
                        onBackPressed()
                    }
                }
            }
        )
        // Lets the long policy text scroll inside its TextView.
        findViewById<TextView>(R.id.textPolicy).movementMethod =
            ScrollingMovementMethod()

        findViewById<AppCompatImageView>(R.id.btnSubscription).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // billingClient is set here because setupViews runs only from
                    // onBillingSetupFinished, after onCreate has built the client.
                    if (listSkuDetails.size > 0) {
                        SubscriptionManager.launchPurchaseFlow(billingClient!!, this@MainSubActivity, listSkuDetails[0])
                        EventLogger.logEvent(analytics, "ClickSub")
                    } else {
                        Toast.makeText(
                            this@MainSubActivity,
                            "Item is not available, please try again!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        )
    }

    /**
     * Only an OK result with a non-null list reaches processPurchases; USER_CANCELED and ERROR log
     * Not_Subscription, and other codes do nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                if (purchases != null) {
                    processPurchases(billingClient!!, purchases.toSet())
                }
            }
            BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR -> EventLogger.logStatus(
                "Status_Subscription",
                "Not_Subscription",
                this
            )
        }
    }
    /**
     * Losing the billing service exits the screen instead of reconnecting.
     */
    override fun onBillingServiceDisconnected() {
        onBackPressed()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            // The layout is inflated only when setup succeeds, so after a failed setup no views
            // exist and the screen exits at once.
            listSkuDetails = querySkuDetails(SubscriptionManager.skuList())
            SubscriptionManager.queryPurchases(this, billingClient!!)
            setContentView(R.layout.activity_main_sub)
            setupViews()
        } else {
            onBackPressed()
        }
    }

    /**
     * Closes this activity, opens MainActivity and logs Not_Subscription. The close button, a
     * failed setup and a disconnect all end up here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        startActivity(Intent(this@MainSubActivity, MainActivity::class.java))
        EventLogger.logStatus("Status_Subscription", "Not_Subscription", this)
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)
        // setListener(this) routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The connection result arrives in onBillingSetupFinished, which builds the UI; until then
        // no layout is set.
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(this)
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection when the activity is destroyed.
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }
}
