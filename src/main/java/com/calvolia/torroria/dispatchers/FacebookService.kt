/*
 * Logs events to Facebook through a FacebookEventLogger and writes each call to the debug log
 * first when debug is set. The context constructor wraps an AppEventsLoggerAdapter, while the
 * other constructor accepts any logger. Both go through the private constructor.
 */
package com.calvolia.torroria.dispatchers

import android.content.Context
import android.os.Bundle
import android.util.Log

internal class FacebookService private constructor(
    private val debug: Boolean,
    private val eventLogger: FacebookEventLogger
) {
    constructor(context: Context, debug: Boolean = false) : this(
        debug,
        AppEventsLoggerAdapter(context)
    )

    constructor(eventLogger: FacebookEventLogger, debug: Boolean = false) : this(
        debug,
        eventLogger
    )

    fun logEvent(eventName: String) {
        if (debug) Log.d("TorroRia", "Facebook :: logEvent -> eventName: $eventName")
        eventLogger.logEvent(eventName)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        if (debug) Log.d("TorroRia", "Facebook :: logEvent -> eventName: $eventName bundle: $bundle")
        eventLogger.logEvent(eventName, bundle)
    }

    /**
     * Sends an AdImpression value event that carries valueToSum, with the currency as its only
     * parameter under fb_currency.
     */
    fun logAdImpression(valueToSum: Double, currency: String) {
        val parameters = mapOf(
            "fb_currency" to currency
        )

        if (debug) Log.d("TorroRia", "Facebook :: logAdImpression -> valueToSum: $valueToSum parameters: $parameters")
        eventLogger.logValueEvent(
            FacebookValueEvent(
                eventName = "AdImpression",
                valueToSum = valueToSum,
                parameters = parameters
            )
        )
    }
}
