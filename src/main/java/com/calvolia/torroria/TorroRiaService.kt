/*
 * Wires optional SDK integrations to three trackers, for ad impressions, basic analytics and
 * in-app revenue, and routes each public tracking call to one of them. Construction builds the
 * trackers with in-memory preferences, a non-debug AttributionService and no context. init then
 * swaps in real shared preferences, a debug-aware AttributionService and the Firebase and Facebook
 * services found by class checks. It rebuilds the trackers with these and sets initializedSuccess
 * to true. Remote configuration reaches all three trackers through setConfiguration, and
 * getEventHistory returns each tracker's own history.
 */
package com.calvolia.torroria

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.calvolia.torroria.connectors.AppLovinConnector
import com.calvolia.torroria.connectors.LevelPlayConnector
import com.calvolia.torroria.dispatchers.FacebookService
import com.calvolia.torroria.dispatchers.FirebaseService
import com.calvolia.torroria.purchases.IapRevenueTracking
import com.calvolia.torroria.purchases.Purchase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TorroRiaService(private val config: TorroRiaConfig) {
    companion object {
        const val logTag = "TorroRia"
        /**
         * These connectors sit in the companion, so they are shared by all TorroRiaService
         * instances. init unbinds or unsubscribes the previous connector before replacing it.
         */
        var levelPlayConnector: LevelPlayConnector? = null
        var applovinConnector: AppLovinConnector? = null
    }

    enum class EventHistoryType {
        IMPRESSIONS, ANALYTICS, REVENUE
    }

    /**
     * Only records configuration changes; getEventHistory never returns it, since each history
     * type maps to a tracker's history.
     */
    private val eventHistory: EventHistory = EventHistory(logTag)

    private val _initialized = MutableStateFlow(false)
    val initializedSuccess: StateFlow<Boolean> = _initialized
    private var debug = false

    private var firebaseService: FirebaseService? = null
    private var facebookService: FacebookService? = null
    /**
     * Default store used until init supplies the app's SharedPreferences; trackers built at
     * construction hold this instance.
     */
    private  var sharedPreferences: SharedPreferences = InMemorySharedPreferences()
    private var attributionService: AttributionService = AttributionService()
    /**
     * These lateinit fields are assigned by rebuildTrackers in the init block, so they are set
     * before any public method can run.
     */
    private lateinit var adImpressionTracking: AdImpressionTracking
    private lateinit var analyticsTracking: BasicAnalyticsTracking
    private lateinit var iapRevenueTracking: IapRevenueTracking

    /**
     * Building trackers at construction lets tracking calls made before init() reach a tracker
     * instead of throwing UninitializedPropertyAccessException.
     */
    init {
        rebuildTrackers()
    }

    fun init(context: Context, debug: Boolean) {
        this.debug = debug

        sharedPreferences = context.getSharedPreferences("calvolia", Context.MODE_PRIVATE)
        // A new instance replaces the old one because debug is only passed through the
        // AttributionService constructor.
        attributionService = AttributionService(debug)
        attributionService.init(context)

        val utils = Utils()
        // Each integration is enabled only when isClassAvailable returns true for a class from
        // that SDK.
        if (utils.isClassAvailable("com.unity3d.mediation.LevelPlay")) {
            levelPlayConnector?.unbind()
            levelPlayConnector = LevelPlayConnector()
            levelPlayConnector!!.bind(this)
        }
        if (utils.isClassAvailable("com.applovin.communicator.AppLovinCommunicator")) {
            applovinConnector?.unsubscribe()
            applovinConnector = AppLovinConnector()
            applovinConnector!!.bind(this)
            applovinConnector?.subscribe()
        }
        // The Firebase and Facebook services are only ever assigned, never cleared, so a later
        // init where a class check fails keeps the earlier instance.
        if (utils.isClassAvailable("com.google.firebase.Firebase")) {
            firebaseService = FirebaseService(context, debug)
        }
        if (utils.isClassAvailable("com.facebook.appevents.AppEventsLogger")) {
            facebookService = FacebookService(context, debug)
        }

        // The trackers are rebuilt because they captured the pre-init preferences, attribution
        // service and null services. The new instances get only config, not any map passed to
        // earlier setConfiguration calls, so setConfiguration should follow init.
        rebuildTrackers(context)
        // This is set only after the rebuild, so collectors of initializedSuccess see the final
        // wiring.
        _initialized.value = true
    }

    fun setConfiguration(remoteConfig: Map<String, String>) {
        // The same static config and remote map go to all three trackers. The whole map is logged
        // and stored in history as one entry.
        this.iapRevenueTracking.setConfiguration(config, remoteConfig)
        this.adImpressionTracking.setConfiguration(config, remoteConfig)
        this.analyticsTracking.setConfiguration(config, remoteConfig)
        this.eventHistory.addToHistory("Configuration set: $remoteConfig")
        if (debug) Log.d(logTag, "Configuration set: $remoteConfig")
    }

    fun trackPurchase(purchase: Purchase) {
        this.iapRevenueTracking.trackPurchase(purchase)
    }

    fun trackSubscription(purchase: Purchase) {
        this.iapRevenueTracking.trackSubscription(purchase)
    }

    fun trackCustomPurchase(revenue: Double, currency: String, contentId: String) {
        this.iapRevenueTracking.trackCustomPurchase(revenue, currency, contentId)
    }

    fun trackCustomAdImpression(info: AdImpressionInfo) {
        this.adImpressionTracking.trackAdImpression(info)
    }

    fun trackAdDisplay(adType: String, placement: String) {
        this.analyticsTracking.trackAdDisplay(adType, placement)
    }

    fun trackAdFill(adType: String) {
        this.analyticsTracking.trackAdFill(adType)
    }

    fun trackAdClick(isCrossPromotion: Boolean) {
        this.analyticsTracking.trackAdClick(isCrossPromotion)
    }

    fun trackAdFail(adType: String, placement: String) {
        this.analyticsTracking.trackAdFail(adType, placement)
    }

    fun conversionDataReceived(conversionData: Map<String, Any>) {
        this.analyticsTracking.conversionDataReceived(conversionData)
    }
    fun conversionDataFailed(error: String) {
        this.analyticsTracking.conversionDataFail(error)
    }

    fun getEventHistory(type: EventHistoryType): EventHistory {
        // Each history comes from the current tracker instance, so entries recorded before init
        // rebuilt the trackers are not included.
        return when(type) {
            EventHistoryType.IMPRESSIONS -> this.adImpressionTracking.getHistory()
            EventHistoryType.ANALYTICS -> this.analyticsTracking.getHistory()
            EventHistoryType.REVENUE -> this.iapRevenueTracking.getHistory()
        }
    }

    fun logIAPRevenue() {
        this.iapRevenueTracking.logRevenue()
    }

    fun logAdRevenue() {
        this.adImpressionTracking.logAdRevenue()
    }

    /**
     * context defaults to null for the construction-time call, and only BasicAnalyticsTracking
     * receives it. The impression and analytics trackers take the debug flag; the revenue tracker
     * does not.
     */
    private fun rebuildTrackers(context: Context? = null) {
        adImpressionTracking = AdImpressionTracking(config, attributionService, facebookService, firebaseService, sharedPreferences, debug)
        iapRevenueTracking = IapRevenueTracking(config, facebookService, attributionService, sharedPreferences)
        analyticsTracking = BasicAnalyticsTracking(config, context, facebookService, firebaseService, attributionService, sharedPreferences, debug)
    }
}
