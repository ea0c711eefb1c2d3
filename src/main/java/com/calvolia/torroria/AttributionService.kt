/*
 * Forwards ad revenue records and named events to the AppsFlyer SDK singleton once a Context has
 * been stored through init. Both sending methods return silently while no context is set, so calls
 * made before init are dropped, not queued.
 */
package com.calvolia.torroria

import android.content.Context
import android.util.Log

import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork

class AttributionService(private val debug: Boolean = false) {
    private var context: Context? = null;
    fun init(context: Context) {
        this.context = context
    }

    fun logAdRevenue(
        adNetwork: String,
        adRevenueMediation: AdRevenueMediation,
        revenue: Double,
        revenueCurrency: String,
        revenueParameters: MutableMap<String, String>
    ) {
        // The context is checked but not used here, because the AppsFlyer ad revenue call takes no
        // Context; without init the revenue is dropped.
        this.context ?: return

        val appsFlyerInstance = AppsFlyerLib.getInstance()
        // The when in matchMediation is used as a return value, so it must be exhaustive: adding a
        // value to AdRevenueMediation needs a matching branch there.
        val adRevenueData = AFAdRevenueData(adNetwork, matchMediation(adRevenueMediation), revenueCurrency, revenue);
        if (debug) Log.d(TorroRiaService.logTag, "AppsFlyer :: logAdRevenue")
        appsFlyerInstance.logAdRevenue(adRevenueData, revenueParameters)
    }

    fun sendEvent(eventName: String) {
        val context = this.context ?: return

        val appsFlyerInstance = AppsFlyerLib.getInstance()
        if (debug) Log.d(TorroRiaService.logTag, "AppsFlyer :: logEvent :: $eventName")
        // A null value map is passed, so the event goes out with its name only and no parameters.
        appsFlyerInstance.logEvent(context, eventName, null)
    }


    private fun matchMediation(mediation: AdRevenueMediation): MediationNetwork {
        return when(mediation) {
            AdRevenueMediation.UnityLevelPlay -> MediationNetwork.IRONSOURCE
            AdRevenueMediation.AppLovinMax -> MediationNetwork.APPLOVIN_MAX
            AdRevenueMediation.AdMob -> MediationNetwork.GOOGLE_ADMOB
            AdRevenueMediation.Custom -> MediationNetwork.CUSTOM_MEDIATION
            AdRevenueMediation.Direct -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
        }
    }
}
