// Stand-in for the attribution SDK's ad revenue record (see AppsFlyerLib.kt in this folder).
package com.appsflyer

class AFAdRevenueData(
    val monetizationNetwork: String,
    val mediationNetwork: MediationNetwork,
    val currencyIso4217Code: String,
    val revenue: Double
)
