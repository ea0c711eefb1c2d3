/*
 * Sends ad and install-attribution analytics to the optional Firebase, Facebook and attribution
 * services, and keeps a short text trail of what it sent in an EventHistory. Construction logs
 * no_tablet once when a context is given and the screen is smaller than large, then applies the
 * configuration. Click routing depends on four flags that start from the config node, and
 * setConfiguration can replace them later with remote values. Display, fill and failure events go
 * to Firebase whenever that service exists, and a null service is simply skipped.
 */
package com.calvolia.torroria

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.calvolia.torroria.dispatchers.FacebookService
import com.calvolia.torroria.dispatchers.FirebaseService

/**
 * Click-event flags are read from configNode here and updated by setConfiguration; trackAdClick
 * uses these fields to decide where clicks are sent.
 */
internal class BasicAnalyticsTracking(configNode: TorroRiaConfig, private val context: Context?, private val facebookService: FacebookService?, private val firebaseService: FirebaseService?, private val attributionService: AttributionService?, private val sharedPreferences: SharedPreferences, private val debug: Boolean = false) {
    private val eventHistory = EventHistory("BasicAnalyticsTracking")
    /**
     * Each of these four flags gates one destination for one click kind; they stay mutable so
     * setConfiguration can change routing after construction.
     */
    private var facebookMediationClickedEvents: Boolean = configNode.facebookMediationClickedEvents
    private var mmpMediationClickedEvents: Boolean = configNode.mmpMediationClickedEvents
    private var facebookCrossPromotionClickedEvents: Boolean = configNode.facebookCrossPromotionClickedEvents
    private var mmpCrossPromotionClickedEvents: Boolean = configNode.mmpCrossPromotionClickedEvents


    init {
        context?.let {
            // Runs only when a context exists, so no_tablet is logged at most once per instance,
            // and only for layouts below the large size class.
            if (!isTablet()) {
                firebaseService?.logEvent("no_tablet")
                eventHistory.addToHistory("firebase: no_tablet")
            }
        }
        // With a null map this call changes nothing, so the flags keep the config node's values
        // until a later call passes remote values.
        setConfiguration(configNode, null)
    }

    /**
     * Remote values are applied only when the config node allows importing them and a map is
     * given; otherwise the call does nothing.
     */
    internal fun setConfiguration(configNode: TorroRiaConfig, remoteConfig: Map<String, String>?) {
        // A missing key keeps the current value. Any present value other than "TRUE" (any case)
        // becomes false, e.g. "yes" -> false.
        if (configNode.importFirebaseConfig && remoteConfig != null) {
            facebookMediationClickedEvents = remoteConfig["MEDIATION_CLICK_FB"]?.equals("TRUE", ignoreCase = true)
                    ?: facebookMediationClickedEvents
            mmpMediationClickedEvents = remoteConfig["MEDIATION_CLICK_MMP"]?.equals("TRUE", ignoreCase = true)
                    ?: mmpMediationClickedEvents
            facebookCrossPromotionClickedEvents = remoteConfig["CP_CLICK_FB"]?.equals("TRUE", ignoreCase = true)
                    ?: facebookCrossPromotionClickedEvents
            mmpCrossPromotionClickedEvents = remoteConfig["CP_CLICK_MMP"]?.equals("TRUE", ignoreCase = true)
                    ?: mmpCrossPromotionClickedEvents

            // Writing the resolved flags back keeps the config node in step with what trackAdClick
            // uses, so later readers of the node see the remote overrides.
            configNode.facebookMediationClickedEvents = facebookMediationClickedEvents
            configNode.mmpMediationClickedEvents = mmpMediationClickedEvents
            configNode.facebookCrossPromotionClickedEvents = facebookCrossPromotionClickedEvents
            configNode.mmpCrossPromotionClickedEvents = mmpCrossPromotionClickedEvents
        }
    }

    /**
     * Maps install data onto Firebase user properties. For example, {af_status=Non-organic,
     * media_source=x, campaign=c} sets ad_network to x and campaign to c. An af_status of Organic
     * sets no ad_network at all, while a missing or null af_status sets it to organic.
     */
    fun conversionDataReceived(conversionData: Map<String, Any>) {
        try {
            eventHistory.addToHistory("Conversion data received: $conversionData")

            if (conversionData["af_status"] == null) {
                firebaseService?.setUserProperty("ad_network", "organic")
            }

            if (conversionData.containsKey("af_status") && conversionData["af_status"] != null) {
                // Handle Non-organic installs
                if (conversionData["af_status"] == "Non-organic") {
                    val mediaSource = conversionData["media_source"]
                    if (mediaSource != null) {
                        firebaseService?.setUserProperty("ad_network", mediaSource.toString())
                    }
                }
            }

            if (conversionData.containsKey("campaign")) {
                firebaseService?.setUserProperty("campaign", conversionData["campaign"].toString())
            }

            if (conversionData.containsKey("af_ad")) {

                firebaseService?.setUserProperty("af_ad", conversionData["af_ad"].toString())
            }

        } catch (error: Exception) {
            // Any exception from the map reads or the service calls is swallowed; it is only
            // logged when debug is on.
            if (debug) Log.d("TorroRia", error.toString())
        }
    }

    fun conversionDataFail(error: String) {
        eventHistory.addToHistory("Conversion data failed: $error")
        if (debug) Log.w("TorroRia", this::class.toString() + " :: conversionDataFail Fail to received conversion data with error => $error")
        // A failed lookup is recorded as unknown, which keeps it apart from the organic value set
        // on success.
        firebaseService?.setUserProperty("ad_network", "unknown")
    }

    /**
     * A rewarded display produces two Firebase events: ad with type and location, then ad_video
     * with location only.
     */
    fun trackAdDisplay(adType: String, placement: String) {

        firebaseService?.let { analytics ->
            val params = Bundle().apply {
                putString("ad_type", adType)
                putString("ad_location", placement)
            }
            analytics.logEvent("ad", params)
        }

        if (adType == "rewarded") {
            firebaseService?.let { analytics ->

                val params = Bundle().apply {
                    putString("ad_location", placement)
                }
                analytics.logEvent("ad_video", params)

            }
        }

        eventHistory.addToHistory("Ad displayed: type=$adType, placement=$placement")

    }

    fun trackAdFill(adType: String) {

        firebaseService?.let { analytics ->
            val params = Bundle().apply {
                putString("ad_type", adType)
            }
            analytics.logEvent("ad_fill", params)
        }

        eventHistory.addToHistory("Ad fill: type=$adType")
    }

    /**
     * Each click kind can reach up to two destinations independently; when both flags for a kind
     * are false, nothing is sent or recorded. The history entry follows the flag, not whether the
     * service exists.
     */
    fun trackAdClick(isCrossPromotion : Boolean) {

        if (isCrossPromotion)
        {
            if (facebookCrossPromotionClickedEvents)
            {
                facebookService?.let { analytics ->
                    analytics.logEvent("cp_click")
                }

                eventHistory.addToHistory("FB cp_click")
            }

            if (mmpCrossPromotionClickedEvents)
            {
                attributionService?.let { analytics ->
                    analytics.sendEvent("cp_click")
                }

                eventHistory.addToHistory("MMP cp_click")
            }
        }else
        {
            if (facebookMediationClickedEvents)
            {
                facebookService?.let { analytics ->
                    analytics.logEvent("mediation_click")
                }

                eventHistory.addToHistory("FB mediation_click")
            }

            if (mmpMediationClickedEvents)
            {
                attributionService?.let { analytics ->
                    analytics.sendEvent("mediation_click")
                }

                eventHistory.addToHistory("MMP mediation_click")
            }
        }

    }

    fun trackAdFail(adType: String, placement: String) {

        firebaseService?.let { analytics ->
            val params = Bundle().apply {
                putString("ad_type", adType)
                putString("ad_location", placement)
            }
            analytics.logEvent("ad_fail", params)
        }

        eventHistory.addToHistory("Ad fail: type=$adType, placement=$placement")
    }

    fun getHistory(): EventHistory {
        return eventHistory
    }

    /**
     * Masks screenLayout down to its size class and treats large or bigger as a tablet. A missing
     * configuration counts as 0, which is below large, so it reads as not a tablet.
     */
    private fun isTablet(): Boolean {
        val configuration = context?.resources?.configuration
        return (configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
                ?: 0) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
