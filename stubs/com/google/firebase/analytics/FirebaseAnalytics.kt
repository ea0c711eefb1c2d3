// Stand-in for the Firebase Analytics client, whose service cannot be reached here: it sends
// nothing and writes each call it receives to the log, tagged "Firebase".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("Firebase", "logEvent $name bundle=$params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i("Firebase", "setUserProperty $name=$value")
    }
}
