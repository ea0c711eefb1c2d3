// Stand-in for the attribution SDK's client, whose service cannot be reached here: it sends
// nothing and writes each call it receives to the log, tagged "AppsFlyer".
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {
    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }

    fun logAdRevenue(adRevenueData: AFAdRevenueData, additionalParameters: Map<String, Any>?) {
        Log.i("AppsFlyer", "logAdRevenue network=${adRevenueData.monetizationNetwork} " +
                "mediation=${adRevenueData.mediationNetwork} revenue=${adRevenueData.revenue} " +
                "currency=${adRevenueData.currencyIso4217Code} parameters=$additionalParameters")
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i("AppsFlyer", "logEvent $eventName values=$eventValues")
    }
}
