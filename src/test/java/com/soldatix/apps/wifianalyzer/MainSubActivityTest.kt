/*
 * Drives the subscription screen MainSubActivity under Robolectric: its countdown, price text and
 * close art, the exits to MainActivity, and how each purchase result sets Status_Subscription and
 * the logged events. Tests set up a case by filling the static stores of BillingClient. They check
 * the outcome by reading those stores and the shared FirebaseAnalytics object. Callbacks posted to
 * the main looper run as idle steps its clock.
 */
package com.soldatix.apps.wifianalyzer

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.google.firebase.analytics.FirebaseAnalytics
import com.soldatix.apps.wifianalyzer.util.helper.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainSubActivityTest {
    private val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    private val sku = SubscriptionManager.trialSku()

    @Before
    fun emptyStores() {
        // These stores are static, so a product or purchase left by one test would change the
        // next.
        BillingClient.products.clear()
        BillingClient.purchases.clear()
        BillingClient.acknowledged.clear()
        analytics.events.clear()
        analytics.userProperties.clear()
    }

    /**
     * setup() runs create, start and resume; idle(0) then runs main-looper work already due, such
     * as the connection and SKU-detail answers.
     */
    private fun open() = Robolectric.buildActivity(MainSubActivity::class.java).setup().also { idle(0) }
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun status() = analytics.userProperties["Status_Subscription"]
    private fun MainSubActivity.view(id: Int) = findViewById<View>(id)
    private fun MainSubActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Finishing alone does not count; MainActivity must also have been started.
     */
    private fun MainSubActivity.leftForMain() = isFinishing &&
        shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name

    // processPurchases runs on an IO coroutine: waits a bounded time for its last step.
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        // Asserting again makes a 5000 ms timeout fail the test rather than pass.
        assertTrue(done())
    }

    /**
     * The timer reads 7; close is still hidden at 7 s and shows, with the timer gone, at 8 s.
     */
    @Test
    fun opensWithCountdownThenShowsClose() {
        val activity = open().get()
        assertEquals("7", activity.text(R.id.textTimeLeft))
        idle(7)
        assertEquals(View.GONE, activity.view(R.id.imageClose).visibility)
        idle(1)
        assertEquals(View.GONE, activity.view(R.id.textTimeLeft).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.imageClose).visibility)
    }

    /**
     * With no product the text stays policy_default; a $4.99 trial price is quoted in it.
     */
    @Test
    fun policyQuotesPriceElseKeepsDefault() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.policy_default), open().get().text(R.id.textPolicy))
        BillingClient.products[sku] = "$4.99"
        assertTrue(open().get().text(R.id.textPolicy).contains("After 3 days, $4.99 will be charged"))
    }

    /**
     * The first tap hides close and swaps in sub2 and img_try; a second tap 4 s later leaves.
     */
    @Test
    fun firstCloseTapSwapsArtSecondLeaves() {
        val activity = open().get()
        idle(8)
        activity.view(R.id.imageClose).performClick()
        assertEquals(View.GONE, activity.view(R.id.imageClose).visibility)
        assertEquals(R.drawable.sub2, shadowOf(activity.view(R.id.subContentLayout).background).createdFromResId)
        assertEquals(R.drawable.img_try, shadowOf((activity.view(R.id.btnSubscription) as ImageView).drawable).createdFromResId)
        idle(4)
        activity.view(R.id.imageClose).performClick()
        assertTrue(activity.leftForMain())
    }

    @Test
    fun backSetupFailureAndLostServiceLeave() {
        // create() alone leaves the posted connection answer unrun, so only the exit under test
        // acts.
        val exits = listOf<(MainSubActivity) -> Unit>({ it.onBackPressed() }, { it.onBillingServiceDisconnected() },
            { it.onBillingSetupFinished(BillingResult(BillingResponseCode.ERROR)) })
        for (exit in exits) {
            analytics.userProperties.clear()
            val activity = Robolectric.buildActivity(MainSubActivity::class.java).create().get()
            exit(activity)
            assertTrue(activity.leftForMain())
            assertEquals("Not_Subscription", status())
        }
    }

    /**
     * With no SKU details a tap only toasts and sets no status. Once priced, it logs ClickSub, and
     * then the flow's USER_CANCELED answer, run by idle(0), sets Not_Subscription.
     */
    @Test
    fun subscribeNeedsDetailsAndEndsUnpaid() {
        open().get().view(R.id.btnSubscription).performClick()
        assertEquals("Item is not available, please try again!", ShadowToast.getTextOfLatestToast())
        assertNull(status())
        BillingClient.products[sku] = "$4.99"
        open().get().view(R.id.btnSubscription).performClick()
        assertEquals(listOf("ClickSub"), analytics.events)
        idle(0)
        assertEquals("Not_Subscription", status())
    }

    @Test
    fun trialPurchaseOpensMainAndIsAcknowledged() {
        val activity = open().get()
        activity.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(Purchase(sku, "t", PurchaseState.PURCHASED, false)))
        // Waits for token t to be acknowledged before checking the exit, the event and the
        // Free_Trial status.
        await { "t" in BillingClient.acknowledged }
        assertTrue(activity.leftForMain())
        assertEquals(listOf("FreeYearSuccess"), analytics.events)
        assertEquals("Free_Trial", status())
    }

    /**
     * An unknown sku is skipped and a pending one is not paid, so the status is Not_Subscription,
     * nothing is acknowledged and the screen stays. An ERROR result with a null list sets the same
     * status at once.
     */
    @Test
    fun invalidSkippedPendingAndErrorNotSubscribed() {
        val activity = open().get()
        activity.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(
            Purchase("other", "o", PurchaseState.PURCHASED, false), Purchase(sku, "p", PurchaseState.PENDING, false)))
        await { status() == "Not_Subscription" }
        assertFalse(activity.isFinishing)
        assertTrue(BillingClient.acknowledged.isEmpty())
        analytics.userProperties.clear()
        activity.onPurchasesUpdated(BillingResult(BillingResponseCode.ERROR), null)
        assertEquals("Not_Subscription", status())
    }

    /**
     * A purchase already in the store is found at setup, sets Free_Trial and leaves without being
     * acknowledged again.
     */
    @Test
    fun existingSubscriptionPassesAtSetup() {
        BillingClient.purchases.add(Purchase(sku, "s", PurchaseState.PURCHASED, true))
        val activity = open().get()
        await { status() == "Free_Trial" }
        assertTrue(activity.leftForMain())
        assertTrue(BillingClient.acknowledged.isEmpty())
    }

    @Test
    fun destroyEndsBillingConnection() {
        val controller = open()
        // billingClient is private, so it is read by reflection.
        val billingClient = ReflectionHelpers.getField<BillingClient>(controller.get(), "billingClient")
        assertTrue(billingClient.isReady)
        controller.destroy()
        assertFalse(billingClient.isReady)
    }
}
