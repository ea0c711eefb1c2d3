/*
 * Receives action names and JSON arguments from the JavaScript side through Cordova's execute,
 * decodes the positional arguments, and forwards each action to one matching call on a single
 * TorroRiaService held in a lateinit field. execute picks the handler by action name, and each
 * handler wraps its service call in try/catch, logs, and answers the JavaScript callback with
 * either success or an error message built from the exception. Only the init action creates the
 * service, so every other handler depends on an earlier successful init. Before that, reading the
 * lateinit field throws, and the handler reports an error. JSON objects are turned into plain maps
 * or into PurchaseImpl before they reach the service.
 */
package com.torroria.cordova

import android.util.Log
import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.TorroRiaConfig
import com.calvolia.torroria.TorroRiaService
import com.calvolia.torroria.CustomAdImpressionInfo
import com.calvolia.torroria.purchases.ProductType
import com.calvolia.torroria.purchases.Purchase
import com.calvolia.torroria.purchases.PurchaseState
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridges Cordova actions to one TorroRiaService. The JavaScript side must send "init" before
 * any other action.
 */
class TorroRiaPlugin : CordovaPlugin() {
    companion object {
        /**
         * Log tag shared by every message this plugin writes.
         */
        private const val TAG = "TorroRiaCordova"
    }

    /**
     * Assigned only in initSdk. Any read before that throws UninitializedPropertyAccessException,
     * which each handler's catch turns into an error callback such as "trackAdFill failed:
     * lateinit property torroRia has not been initialized".
     */
    private lateinit var torroRia: TorroRiaService
    /**
     * Guards initSdk so the service is built at most once per plugin instance, because nothing
     * ever sets this back to false.
     */
    private var initialized = false

    /**
     * Runs when Cordova creates the plugin. It only logs, and the service is not built until the
     * init action arrives.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()
        Log.i(TAG, "TorroRiaPlugin initialized")
    }

    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        Log.i(TAG, "execute action: $action with args: $args")
        // Arguments are read from args here, outside each handler's try block. A missing or
        // wrongly typed position therefore throws JSONException out of execute instead of reaching
        // the handler's error callback. Returning true only means the action was recognised, and
        // the outcome is delivered through the callback.
        return when (action) {
            "init" -> {
                initSdk(callbackContext)
                true
            }
            "trackAdImpression" -> {
                trackAdImpression(args.getJSONObject(0), callbackContext)
                true
            }
            "setConfiguration" -> {
                setConfiguration(args.getJSONObject(0), callbackContext)
                true
            }
            "trackPurchase" -> {
                trackPurchase(args.getJSONObject(0), callbackContext)
                true
            }
            "trackSubscription" -> {
                trackSubscription(args.getJSONObject(0), callbackContext)
                true
            }
            "trackCustomPurchase" -> {
                // The positions are revenue, currency and contentId in that order, so [4.99,
                // "USD", "gem_pack"] becomes trackCustomPurchase(4.99, "USD", "gem_pack").
                trackCustomPurchase(args.getDouble(0), args.getString(1), args.getString(2), callbackContext)
                true
            }
            "trackCustomAdImpression" -> {
                trackCustomAdImpression(args.getJSONObject(0), callbackContext)
                true
            }
            "trackAdDisplay" -> {
                trackAdDisplay(args.getString(0), args.getString(1), callbackContext)
                true
            }
            "trackAdFill" -> {
                trackAdFill(args.getString(0), callbackContext)
                true
            }
            "trackAdClick" -> {
                trackAdClick(args.getBoolean(0), callbackContext)
                true
            }
            "trackAdFail" -> {
                trackAdFail(args.getString(0), args.getString(1), callbackContext)
                true
            }
            "conversionDataReceived" -> {
                conversionDataReceived(args.getJSONObject(0), callbackContext)
                true
            }
            "conversionDataFailed" -> {
                conversionDataFailed(args.getString(0), callbackContext)
                true
            }
            "logIAPRevenue" -> {
                logIAPRevenue(callbackContext)
                true
            }
            "logAdRevenue" -> {
                logAdRevenue(callbackContext)
                true
            }
            else -> false
        }
    }

    /**
     * Builds the service until one init succeeds. Later calls report success without rebuilding it
     * or changing its config.
     */
    private fun initSdk(cb: CallbackContext) {
        try {
            if (!initialized) {
                val config = TorroRiaConfig()
                torroRia = TorroRiaService(config)
                // The host activity's Application, not the activity itself, is handed to the
                // service.
                torroRia.init(cordova.activity.application, true)
                // The flag is set only after init returns, so a failed init can be retried.
                initialized = true
                Log.i(TAG, "TorroRia initialized")
                cb.success()
            } else {
                // A repeat init does nothing except report success.
                cb.success()
            }
        } catch (e: Exception) {
            // Any exception from constructing or initialising the service lands here and leaves
            // initialized false.
            Log.e(TAG, "Init error", e)
            cb.error("TorroRia init failed: ${e.message}")
        }
    }

    private fun trackAdImpression(adInfoJson: JSONObject, cb: CallbackContext) {
        try {
            // A missing placement, revenue or adNetwork key throws JSONException, which the catch
            // reports, while adFormat and adUnitId fall back to defaults. Mediation is fixed to
            // Custom whatever the JSON says. For example,
            // {"placement":"main","revenue":0.015,"adNetwork":"netA"} yields an impression with
            // format "UNKNOWN".
            val adInfo = CustomAdImpressionInfo(
                AdRevenueMediation.Custom,
                adInfoJson.getString("placement"),
                adInfoJson.getDouble("revenue"),
                adInfoJson.getString("adNetwork"),
                adInfoJson.optString("adFormat", "UNKNOWN"),
                adInfoJson.optString("adUnitId", "")
            )
            // This goes to the same service call as trackCustomAdImpression, which builds
            // identical info from the same keys.
            torroRia.trackCustomAdImpression(adInfo)
            Log.i(TAG, "trackAdImpression called with: $adInfoJson")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackAdImpression error", e)
            cb.error("trackAdImpression failed: ${e.message}")
        }
    }

    private fun setConfiguration(config: JSONObject, cb: CallbackContext) {
        try {
            // Every value is flattened to a string first, so {"level": 5} reaches the service as
            // "level" to "5".
            torroRia.setConfiguration(toStringMap(config))
            Log.i(TAG, "setConfiguration called with: $config")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "setConfiguration error", e)
            cb.error("setConfiguration failed: ${e.message}")
        }
    }

    private fun trackPurchase(purchase: JSONObject, cb: CallbackContext) {
        try {
            // Construction only stores the strings. State and product type are parsed when those
            // properties are read, so a bad name fails at that point and not here.
            val purchaseObj = PurchaseImpl(
                baseCost = purchase.getString("baseCost"),
                restored = purchase.getBoolean("restored"),
                stateString = purchase.getString("state"),
                productTypeString = purchase.getString("productType"),
                productId = purchase.getString("productId")
            )
            torroRia.trackPurchase(purchaseObj)
            Log.i(TAG, "trackPurchase called with: $purchase")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackPurchase error", e)
            cb.error("trackPurchase failed: ${e.message}")
        }
    }

    private fun trackSubscription(purchase: JSONObject, cb: CallbackContext) {
        try {
            // Same decoding as trackPurchase; only the service method differs.
            val purchaseObj = PurchaseImpl(
                baseCost = purchase.getString("baseCost"),
                restored = purchase.getBoolean("restored"),
                stateString = purchase.getString("state"),
                productTypeString = purchase.getString("productType"),
                productId = purchase.getString("productId")
            )
            torroRia.trackSubscription(purchaseObj)
            Log.i(TAG, "trackSubscription called with: $purchase")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackSubscription error", e)
            cb.error("trackSubscription failed: ${e.message}")
        }
    }

    private fun trackCustomPurchase(revenue: Double, currency: String, contentId: String, cb: CallbackContext) {
        try {
            // The three values arrive already typed from execute and are passed through unchanged.
            torroRia.trackCustomPurchase(revenue, currency, contentId)
            Log.i(TAG, "trackCustomPurchase called with revenue: $revenue, currency: $currency, contentId: $contentId")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackCustomPurchase error", e)
            cb.error("trackCustomPurchase failed: ${e.message}")
        }
    }

    private fun trackCustomAdImpression(adInfoJson: JSONObject, cb: CallbackContext) {
        try {
            val adInfo = CustomAdImpressionInfo(
                AdRevenueMediation.Custom,
                adInfoJson.getString("placement"),
                adInfoJson.getDouble("revenue"),
                adInfoJson.getString("adNetwork"),
                adInfoJson.optString("adFormat", "UNKNOWN"),
                adInfoJson.optString("adUnitId", "")
            )
            torroRia.trackCustomAdImpression(adInfo)
            Log.i(TAG, "trackCustomAdImpression called with: $adInfoJson")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackCustomAdImpression error", e)
            cb.error("trackCustomAdImpression failed: ${e.message}")
        }
    }

    private fun trackAdDisplay(adType: String, placement: String, cb: CallbackContext) {
        try {
            // This and the handlers below pass already-decoded arguments straight through. Logging
            // happens after the call, so an info line appears only when the service call returned
            // without throwing.
            torroRia.trackAdDisplay(adType, placement)
            Log.i(TAG, "trackAdDisplay called with adType: $adType, placement: $placement")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackAdDisplay error", e)
            cb.error("trackAdDisplay failed: ${e.message}")
        }
    }

    private fun trackAdFill(adType: String, cb: CallbackContext) {
        try {
            torroRia.trackAdFill(adType)
            Log.i(TAG, "trackAdFill called with adType: $adType")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackAdFill error", e)
            cb.error("trackAdFill failed: ${e.message}")
        }
    }

    private fun trackAdClick(isCrossPromotion: Boolean, cb: CallbackContext) {
        try {
            torroRia.trackAdClick(isCrossPromotion)
            Log.i(TAG, "trackAdClick called with isCrossPromotion: $isCrossPromotion")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackAdClick error", e)
            cb.error("trackAdClick failed: ${e.message}")
        }
    }

    private fun trackAdFail(adType: String, placement: String, cb: CallbackContext) {
        try {
            torroRia.trackAdFail(adType, placement)
            Log.i(TAG, "trackAdFail called with adType: $adType, placement: $placement")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "trackAdFail error", e)
            cb.error("trackAdFail failed: ${e.message}")
        }
    }

    private fun conversionDataReceived(conversionData: JSONObject, cb: CallbackContext) {
        try {
            // Converted with toMap, so nested values reach the service as JSONObject or JSONArray
            // instances and not as maps or lists.
            torroRia.conversionDataReceived(toMap(conversionData))
            Log.i(TAG, "conversionDataReceived called with: $conversionData")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "conversionDataReceived error", e)
            cb.error("conversionDataReceived failed: ${e.message}")
        }
    }

    private fun conversionDataFailed(error: String, cb: CallbackContext) {
        try {
            torroRia.conversionDataFailed(error)
            Log.i(TAG, "conversionDataFailed called with error: $error")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "conversionDataFailed error", e)
            cb.error("conversionDataFailed failed: ${e.message}")
        }
    }

    private fun logIAPRevenue(cb: CallbackContext) {
        try {
            // This action takes no arguments from JavaScript.
            torroRia.logIAPRevenue()
            Log.i(TAG, "logIAPRevenue called")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "logIAPRevenue error", e)
            cb.error("logIAPRevenue failed: ${e.message}")
        }
    }

    private fun logAdRevenue(cb: CallbackContext) {
        try {
            torroRia.logAdRevenue()
            Log.i(TAG, "logAdRevenue called")
            cb.success()
        } catch (e: Exception) {
            Log.e(TAG, "logAdRevenue error", e)
            cb.error("logAdRevenue failed: ${e.message}")
        }
    }

    /**
     * Copies each top-level key with its raw value, leaving nested JSONObject and JSONArray values
     * unconverted. A JSON null is kept as JSONObject.NULL and not as Kotlin null, which the
     * non-null Any value type requires. An empty object gives an empty map.
     */
    private fun toMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        json.keys().forEach { key ->
            map[key] = json.get(key)
        }
        return map
    }

    /**
     * getString coerces non-string values to their text, so {"a":true,"b":1.5} becomes
     * {"a":"true","b":"1.5"}, and a nested object becomes its JSON text.
     */
    private fun toStringMap(json: JSONObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        json.keys().forEach { key ->
            map[key] = json.getString(key)
        }
        return map
    }

    /**
     * Adapts decoded JSON to the Purchase interface, keeping state and product type as raw
     * strings. Data class equality and hashCode cover all five constructor fields, including the
     * two private strings.
     */
    data class PurchaseImpl(
        override val baseCost: String,
        override val restored: Boolean,
        private val stateString: String,
        private val productTypeString: String,
        override val productId: String
    ) : Purchase {
        override val state: PurchaseState
            get() = PurchaseState.valueOf(stateString)

        override val productType: ProductType
            get() = ProductType.valueOf(productTypeString)
    }
}
