// Stand-in for the Facebook SDK's event logger, whose service cannot be reached here: it sends
// nothing and writes each call it receives to the log, tagged "Facebook".
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log

class AppEventsLogger private constructor() {
    companion object {
        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }

    fun logEvent(eventName: String) {
        Log.i("Facebook", "logEvent $eventName")
    }

    fun logEvent(eventName: String, parameters: Bundle?) {
        Log.i("Facebook", "logEvent $eventName bundle=$parameters")
    }

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        Log.i("Facebook", "logEvent $eventName valueToSum=$valueToSum bundle=$parameters")
    }
}
