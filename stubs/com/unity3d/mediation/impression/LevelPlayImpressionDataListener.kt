// Stand-in for the Unity LevelPlay ad SDK's listener type (see LevelPlay.kt one folder up).
package com.unity3d.mediation.impression

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
