/*
 * Names the mediation platforms an ad revenue report can come from, each with a wire name, and
 * maps incoming mediation strings onto them, falling back to Custom for anything unrecognized.
 */
package com.calvolia.torroria

enum class AdRevenueMediation(val wireName: String) {
    UnityLevelPlay("LevelPlay"),
    AppLovinMax("AlMAX"),
    AdMob("AdMob"),
    Custom("Custom"),
    Direct("Direct");

    companion object {
        /**
         * Matching ignores case after trimming, so " AlMax " becomes ALMAX, the uppercased wire
         * name of AppLovinMax; empty or unknown strings, including "Custom", fall through to
         * Custom, so this never throws.
         */
        fun fromWireName(mediation: String): AdRevenueMediation {
            val normalized = mediation.trim().uppercase()
            return when (normalized) {
                UnityLevelPlay.wireName.uppercase(),
                "UNITYLEVELPLAY",
                "UNITY_LEVEL_PLAY" -> UnityLevelPlay

                AppLovinMax.wireName.uppercase(),
                "APPLOVINMAX",
                "APPLOVIN_MAX" -> AppLovinMax

                AdMob.wireName.uppercase(),
                "GOOGLEADMOB",
                "GOOGLE_ADMOB" -> AdMob

                Direct.wireName.uppercase(),
                "DIRECTMONETIZATIONNETWORK",
                "DIRECT_MONETIZATION_NETWORK" -> Direct

                else -> Custom
            }
        }
    }
}
