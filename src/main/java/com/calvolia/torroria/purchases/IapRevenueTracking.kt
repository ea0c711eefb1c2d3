/*
 * Adds in-app purchase revenue to one shared lifetime total and turns that total into attribution
 * and Facebook events. trackPurchase and trackSubscription both raise the total, but only
 * trackPurchase then asks the two threshold calculators for thresholds to report. setConfiguration
 * can replace each calculator's threshold list with values from a remote string map. Every logged
 * event is also written to an EventHistory, which getHistory returns.
 */
package com.calvolia.torroria.purchases

import android.content.SharedPreferences

import com.calvolia.torroria.TorroRiaConfig
import com.calvolia.torroria.AttributionService
import com.calvolia.torroria.EventHistory
import com.calvolia.torroria.LifetimeRevenue
import com.calvolia.torroria.ThresholdCalculator
import com.calvolia.torroria.ThresholdCalculatorConfiguration
import com.calvolia.torroria.dispatchers.FacebookService

internal class IapRevenueTracking(
    configNode: TorroRiaConfig,
    private val facebookService: FacebookService?,
    private val attributionService: AttributionService?,
    private val sharedPreferences: SharedPreferences,
) {
    private val eventHistory = EventHistory("IapRevenueTracking")
    /**
     * Both threshold calculators read this same object, so revenue added by either track method
     * counts toward both threshold lists.
     */
    private val lifetimeRevenue = LifetimeRevenue(sharedPreferences, "iap_revenue")
    private val mmpThresholdCalculator = ThresholdCalculator(lifetimeRevenue, configNode.mmpIapRevenueThresholds)
    private val facebookThresholdCalculator = ThresholdCalculator(lifetimeRevenue, configNode.facebookIapRevenueThresholds)
    private val mmpThresholdListKey = "IAP_REVENUE_MMP_THRESHOLD_LIST"
    private val fbThresholdListKey = "IAP_REVENUE_FB_THRESHOLD_LIST"

    /**
     * Does nothing unless importFirebaseConfig is set, so the thresholds given at construction
     * stay in use.
     */
    fun setConfiguration(configNode: TorroRiaConfig, remoteConfig: Map<String, String>?) {
        if (!configNode.importFirebaseConfig) {
            return
        }

        readThresholdList(facebookThresholdCalculator, fbThresholdListKey, remoteConfig)
        readThresholdList(mmpThresholdCalculator, mmpThresholdListKey, remoteConfig)
    }


    fun trackPurchase(purchase: Purchase) {
        // Restored, unsuccessful and subscription purchases are skipped here; trackSubscription
        // handles subscriptions.
        if (!purchase.restored && purchase.state == PurchaseState.Succeeded && purchase.productType != ProductType.Subscription) {
            // A baseCost that does not parse as a number records nothing at all.
            val baseCost = purchase.baseCost.toDoubleOrNull()
            baseCost?.let { revenue ->
                lifetimeRevenue.increase(revenue)
                facebookService?.logEvent("custom_iap_fb_sdk")
                eventHistory.addToHistory("custom_iap_fb_sdk")
                // Each threshold passed to the callback goes into the event name, which is sent to
                // the attribution service here and to Facebook below.
                mmpThresholdCalculator.calculateThreshold { threshold ->
                    val name = "iap_revenue_over_${threshold}_mmp"
                    attributionService?.sendEvent(name)
                    eventHistory.addToHistory(name)
                }
                facebookThresholdCalculator.calculateThreshold { threshold ->
                    val name = "iap_revenue_over_${threshold}_fb"
                    facebookService?.logEvent(name)
                    eventHistory.addToHistory(name)
                }
            }
        }
    }

    fun trackSubscription(purchase: Purchase) {
        if (purchase.state == PurchaseState.Succeeded && purchase.productType == ProductType.Subscription) {
            val baseCost = purchase.baseCost.toDoubleOrNull()
            // Adds to the shared total without logging any events or checking thresholds, so a
            // subscription only affects thresholds on a later trackPurchase call.
            baseCost?.let { revenue ->
                lifetimeRevenue.increase(revenue)
                eventHistory.addToHistory("Subscription purchased: ${purchase.productId}, cost: ${baseCost}")
            }
        }
    }

    /**
     * Logs the same fixed event name that trackPurchase uses, but leaves lifetime revenue
     * unchanged.
     */
    fun trackCustomPurchase(revenue: Double, currency: String, contentId: String) {
        facebookService?.logEvent("custom_iap_fb_sdk")
        eventHistory.addToHistory("custom_iap_fb_sdk")
    }

    fun getHistory(): EventHistory {
        return eventHistory
    }

    fun logRevenue() {
        eventHistory.addToHistory("Current iap revenue: ${lifetimeRevenue.revenue}")
    }

    private fun readThresholdList(
        thresholdCalculator: ThresholdCalculator,
        thresholdListKey: String,
        config: Map<String, String>?
    ) {
        // Leaves the calculator unchanged when the map is null or lacks the key.
        config?.let { cfg ->
            if (cfg.containsKey(thresholdListKey)) {
                // The list starts at 0.0, and entries that do not parse or are not above zero are
                // dropped, so "5, abc, -1, 10" yields [0.0, 5.0, 10.0].
                val thresholds = mutableListOf<Double>(0.0)
                cfg[thresholdListKey]?.split(",")?.map { it.trim() }?.forEach { value ->
                    value.toDoubleOrNull()?.let { threshold ->
                        if (threshold > 0) {
                            thresholds.add(threshold)
                        }
                    }
                }
                thresholdCalculator.updateConfiguration(ThresholdCalculatorConfiguration(thresholds, true))
            }
        }
    }
}
