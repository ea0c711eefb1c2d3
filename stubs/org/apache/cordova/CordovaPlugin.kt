// Stand-in for Cordova, the host program that loads the plug-in: the host sets `cordova`, calls
// pluginInitialize() once, then execute() for each call from JavaScript.
package org.apache.cordova

import org.json.JSONArray

open class CordovaPlugin {
    lateinit var cordova: CordovaInterface

    open fun pluginInitialize() {}

    open fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean = false
}
