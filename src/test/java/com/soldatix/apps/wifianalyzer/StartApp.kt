/*
 * Launches the activity named by the package's launcher intent, with the first sku priced at
 * $9.99. It then steps the main looper 9 seconds and prints the policy text and whether the timer
 * and close button show; it asserts nothing.
 */
package com.soldatix.apps.wifianalyzer

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.soldatix.apps.wifianalyzer.util.helper.SubscriptionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app under Robolectric, with one product in the billing stand-in, and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        BillingClient.products[SubscriptionManager.skuList()[0]] = "$9.99"
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Resolving the class from the intent follows whatever activity the manifest declares as
        // launcher.
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // 9 s is past the 8 s at which MainSubActivityTest sees the timer give way to close.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("Policy: " + activity.findViewById<TextView>(R.id.textPolicy).text)
        println("Timer: " + shown(R.id.textTimeLeft) + ", close button: " + shown(R.id.imageClose))
    }
}
