// Stand-in for the Unity LevelPlay ad SDK: it keeps the impression-data listeners and hands each
// impression to all of them, as the ad SDK does after an impression. No ads are served here.
package com.unity3d.mediation

import android.util.Log
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

object LevelPlay {
    private val listeners = mutableListOf<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        Log.i("LevelPlay", "addImpressionDataListener")
        listeners.add(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        Log.i("LevelPlay", "removeImpressionDataListener")
        listeners.remove(listener)
    }

    @JvmStatic
    fun deliverImpression(impressionData: LevelPlayImpressionData) {
        Log.i("LevelPlay", "impression $impressionData")
        listeners.toList().forEach { it.onImpressionSuccess(impressionData) }
    }
}
