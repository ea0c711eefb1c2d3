// Stand-in for the Unity LevelPlay ad SDK's impression record (see LevelPlay.kt one folder up).
package com.unity3d.mediation.impression

data class LevelPlayImpressionData(
    val revenue: Double?,
    val adNetwork: String?,
    val placement: String?,
    val mediationAdUnitId: String?,
    val adFormat: String?
)
