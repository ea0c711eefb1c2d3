// Stand-in for the attribution SDK's mediation names (see AppsFlyerLib.kt in this folder).
package com.appsflyer

enum class MediationNetwork {
    IRONSOURCE,
    APPLOVIN_MAX,
    GOOGLE_ADMOB,
    CUSTOM_MEDIATION,
    DIRECT_MONETIZATION_NETWORK
}
