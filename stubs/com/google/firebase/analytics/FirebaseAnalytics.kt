/*
 * Stand-in for Firebase Analytics (not served): keeps what is logged in memory and writes each entry
 * to logcat, with only the members that this app calls.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    /** Names of the events logged, in order. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    /** The user properties set, by name. */
    val userProperties: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Any name is kept here, while real Firebase Analytics rejects invalid event names, such as
     * ones with spaces.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name)
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String) {
        userProperties[name] = value
        Log.i(TAG, "user property $name = $value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
