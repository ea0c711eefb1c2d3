// Stand-in for Cordova's view of its host activity (see CordovaPlugin.kt in this folder).
package org.apache.cordova

import android.app.Activity

interface CordovaInterface {
    val activity: Activity
}
