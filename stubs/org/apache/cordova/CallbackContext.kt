// Stand-in for Cordova's answer channel back to JavaScript (see CordovaPlugin.kt in this folder):
// it keeps the one answer, success or an error with its message, for the host to read, and logs it.
package org.apache.cordova

import android.util.Log

class CallbackContext {
    /** Null until answered, then whether the answer was success. */
    var succeeded: Boolean? = null
        private set
    var errorMessage: String? = null
        private set

    fun success() {
        succeeded = true
        Log.i("Cordova", "success")
    }

    fun error(message: String) {
        succeeded = false
        errorMessage = message
        Log.i("Cordova", "error $message")
    }
}
