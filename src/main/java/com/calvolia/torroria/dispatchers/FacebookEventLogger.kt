/*
 * Lets FacebookService work with any logger, not only the adapter.
 */
package com.calvolia.torroria.dispatchers

import android.os.Bundle

internal interface FacebookEventLogger {
    fun logEvent(eventName: String)
    fun logEvent(eventName: String, bundle: Bundle)
    fun logValueEvent(event: FacebookValueEvent)
}
