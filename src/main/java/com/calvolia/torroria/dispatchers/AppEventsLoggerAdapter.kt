/*
 * Implements FacebookEventLogger on a single AppEventsLogger created from the given context and
 * passes each call straight through.
 */
package com.calvolia.torroria.dispatchers

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger

internal class AppEventsLoggerAdapter(context: Context) : FacebookEventLogger {
    private val logger: AppEventsLogger = AppEventsLogger.newLogger(context)

    override fun logEvent(eventName: String) {
        logger.logEvent(eventName)
    }

    override fun logEvent(eventName: String, bundle: Bundle) {
        logger.logEvent(eventName, bundle)
    }

    override fun logValueEvent(event: FacebookValueEvent) {
        // Copies the parameters into a Bundle as strings, so the logger can send them together
        // with the summed value.
        val bundle = Bundle().apply {
            event.parameters.forEach {
                putString(it.key, it.value)
            }
        }

        logger.logEvent(
            event.eventName,
            event.valueToSum,
            bundle
        )
    }
}
