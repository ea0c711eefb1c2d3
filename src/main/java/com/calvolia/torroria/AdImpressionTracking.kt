/*
 * Routes each ad impression to attribution, Facebook and Firebase reporting after normalizing its
 * format, and adds its revenue to a lifetime total kept in shared preferences. That one total
 * feeds three threshold calculators, one per destination, and their callbacks send an
 * ad_revenue_over event for each rule id they report. setConfiguration reads remote key-value
 * settings that refill the revenue filter sets and can switch on MMP threshold events. Each step
 * appends a line to an event history that callers can fetch.
 */
package com.calvolia.torroria

import android.content.SharedPreferences
import android.util.Log
import com.calvolia.torroria.dispatchers.FacebookService
import com.calvolia.torroria.dispatchers.FirebaseService

internal class AdImpressionTracking(
    configNode: TorroRiaConfig,
    private val attributionService: AttributionService,
    private val facebookService: FacebookService?,
    private val firebaseService: FirebaseService?,
    private val sharedPreferences: SharedPreferences,
    private val debug: Boolean = false
) {

    // --- History of events ---//
    private val eventHistory = EventHistory("AdImpressionTracking")

    // --- Lifetime revenue ---//
    private val lifetimeRevenue = LifetimeRevenue(sharedPreferences, "ad_impression_tracking")

    // --- Threshold calculators ---//
    private val firebaseThresholdCalculator =
        ThresholdCalculator(
            lifetimeRevenue,
            configNode.firebaseAdRevenueThresholds
        )
    /**
     * All three calculators share one LifetimeRevenue instance, so an impression raises the total
     * once and each destination checks its own threshold list against it.
     */
    private val mmpThresholdCalculator =
        ThresholdCalculator(
            lifetimeRevenue,
            configNode.mmpAdRevenueThresholds
        )
    private val facebookThresholdCalculator =
        ThresholdCalculator(
            lifetimeRevenue,
            configNode.facebookAdRevenueThresholds
        )

    // --- Whitelist and Blacklist ---//
    private val facebookWhitelist: MutableSet<String> = HashSet()
    private val facebookBlacklist: MutableSet<String> = HashSet()
    private val mmpWhitelist: MutableSet<String> = HashSet()
    private val mmpBlacklist: MutableSet<String> = HashSet()

    /**
     * Has no effect unless importFirebaseConfig is set; then each set is cleared and refilled, so
     * a key missing from config empties the matching set.
     */
    internal fun setConfiguration(
        configNode: TorroRiaConfig, config: Map<String, String>) {
        if (configNode.importFirebaseConfig) {
            
            readWhitelist(facebookWhitelist, "FB_REVENUE_WHITELIST", config)
            readWhitelist(facebookBlacklist, "FB_REVENUE_BLACKLIST", config)
            readWhitelist(mmpWhitelist, "AF_REVENUE_WHITELIST", config)
            readWhitelist(mmpBlacklist, "AF_REVENUE_BLACKLIST", config)
            prepareDynamicAdRevenue(config)
            // The check ignores case, so "true" or "True" enables MMP threshold events; any other
            // value or a missing key leaves the flag as it was, since nothing here sets it to
            // false.
            if (config["AF_TRACKING_IMPRESSION"]?.uppercase() == "TRUE") {
                mmpThresholdCalculator.eventsEnabled = true
            }

        }
    }

    /**
     * Unsupported formats return before revenue is counted, so a dropped impression neither
     * changes the lifetime total nor triggers any threshold event.
     */
    fun trackAdImpression(info: AdImpressionInfo) {
        val normalizedAdFormat = normalizeAdFormat(info.adFormat)
        if (normalizedAdFormat == null) {
            // A blank or whitespace-only format is logged as <blank> so the history line stays
            // readable.
            val originalFormat = info.adFormat.trim().ifEmpty { "<blank>" }
            eventHistory.addToHistory("Ad impression dropped: unsupported format=$originalFormat")
            if (debug) {
                Log.w("TorroRia", "Dropped ad impression with unsupported format: $originalFormat")
            }
            return
        }

        // Increase lifetime revenue
        lifetimeRevenue.increase(info.revenue)
        // The normalized format, not the raw one, is sent as ad_unit; for example "MREC" arrives
        // as "banner".
        val extras = mutableMapOf("ad_unit" to normalizedAdFormat)

        eventHistory.addToHistory(
            "Ad impression: format=$normalizedAdFormat, revenue=${info.revenue}"
        )

        // MMP (e.g., AppsFlyer, Adjust)
        attributionService.logAdRevenue(
            info.adNetwork,
            matchMediation(info.mediation),
            info.revenue,
            "USD",
            extras
        )

        // Facebook SDK logger
        facebookService?.logAdImpression(info.revenue, "USD")

        // Firebase Analytics
        firebaseThresholdCalculator.calculateThreshold { ruleId ->
            val eventName = "ad_revenue_over_${ruleId.toString().replace('.', '_')}"
            // A rule id printing as 0.5 gives the event ad_revenue_over_0_5; with no Firebase
            // service the event is skipped but the history line is still added.
            firebaseService?.logEvent(eventName)
            eventHistory.addToHistory("Firebase ad revenue threshold reached: $ruleId")
        }

        // MMP ad revenue threshold
        mmpThresholdCalculator.calculateThreshold { ruleId ->
            val eventName = "ad_revenue_over_${ruleId.toString().replace('.', '_')}"
            if (debug) {
                Log.d("TorroRia", "Event: $eventName")
            }
            attributionService.sendEvent(eventName)
            eventHistory.addToHistory("MMP ad revenue threshold reached: $ruleId")
        }

        // Facebook ad revenue threshold
        facebookThresholdCalculator.calculateThreshold { ruleId ->
            val eventName = "ad_revenue_over_${ruleId.toString().replace('.', '_')}"
            facebookService?.logEvent(eventName)
            eventHistory.addToHistory("FB ad revenue threshold reached: $ruleId")
        }
    }

    /**
     * Returns the history object itself, so impressions tracked later keep appearing in it.
     */
    fun getHistory() = eventHistory

    /**
     * Only records the current lifetime total in the history; nothing is sent to any service.
     */
    fun logAdRevenue() {
        eventHistory.addToHistory("Current ad revenue: ${lifetimeRevenue.revenue}")
    }

    /**
     * Splits on commas, trims and drops empty pieces, so " a, ,b" yields {a, b}; duplicates
     * collapse because the target is a set.
     */
    private fun readWhitelist(whitelist: MutableSet<String>, whitelistKey: String, config: Map<String, String>) {
        whitelist.clear()
        config[whitelistKey]
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.forEach { whitelist.add(it) }
    }

    private fun prepareDynamicAdRevenue(config: Map<String, String>?) {
        if (config == null) {
            return
        }

        val facebookDynamicRevenue = config["AD_REVENUE_DYNAMIC_FB"]?.uppercase() == "TRUE"
        val mmpDynamicRevenue = config["AD_REVENUE_DYNAMIC_MMP"]?.uppercase() == "TRUE"
        if (facebookDynamicRevenue || mmpDynamicRevenue) {
            val thresholdStr = config["AD_REVENUE_DYNAMIC_THRESHOLD"]
            var threshold: Double? = null
            if (thresholdStr != null) {
                threshold = thresholdStr.toDoubleOrNull()
            }
            val currentRevenue = lifetimeRevenue.revenue
        }
    }

    fun matchMediation(mediation: String): AdRevenueMediation =
        AdRevenueMediation.fromWireName(mediation)

    /**
     * Matching ignores case after trimming; mrec is reported as banner and inter as interstitial,
     * and null marks a format to drop.
     */
    private fun normalizeAdFormat(rawFormat: String): String? {
        val trimmed = rawFormat.trim()
        return when (trimmed.lowercase()) {
            "banner", "mrec" -> "banner"
            "interstitial", "inter" -> "interstitial"
            "rewarded", "rewarded_video" -> "rewarded_video"
            "admob_immersive" -> "admob_immersive"
            else -> null
        }
    }
}
