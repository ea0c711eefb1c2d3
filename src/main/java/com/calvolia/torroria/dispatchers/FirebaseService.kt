/*
 * Forwards events and user properties to FirebaseAnalytics for the given context and writes a
 * debug log line first when debug is set.
 */
package com.calvolia.torroria.dispatchers

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseService(
    private val context: Context,
    private val debug: Boolean = false
) {
    val analytics: FirebaseAnalytics;

    init {
        // getInstance returns the app-wide analytics object, so several FirebaseService instances
        // all send to the same one.
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(eventName: String) {
        if (debug) Log.d("TorroRia", "Firebase :: logEvent -> eventName: $eventName")
        analytics.logEvent(eventName, null)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        // Unlike the Facebook version, this debug line leaves out the bundle contents.
        if (debug) Log.d("TorroRia", "Firebase :: logEvent -> eventName: $eventName")
        analytics.logEvent(eventName, bundle)
    }

    fun setUserProperty(name: String, propertyValue: String) {
        if (debug) Log.d("TorroRia", "Firebase :: setUserProperty -> name: $name property: $propertyValue")
        analytics.setUserProperty(name, propertyValue)
    }
}
