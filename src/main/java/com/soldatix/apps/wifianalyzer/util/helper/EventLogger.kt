/*
 * Sends events with no parameters, and sets user properties, through Firebase Analytics; logStatus
 * fetches the shared instance from a Context itself.
 */
package com.soldatix.apps.wifianalyzer.util.helper

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object EventLogger {

    fun logEvent(analytics: FirebaseAnalytics, name: String) {
        analytics.logEvent(name, null)
    }

    /**
     * Sets the analytics user property [key] to [value].
     */
    fun logStatus(key: String, value: String, context: Context) {
        FirebaseAnalytics.getInstance(context).setUserProperty(key, value)
    }
}
