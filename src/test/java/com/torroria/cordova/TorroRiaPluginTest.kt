package com.torroria.cordova

import android.app.Activity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TorroRiaPluginTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets an unused plugin, and
     * setUp wires it before each test.
     */
    private val plugin = TorroRiaPlugin()

    @Before
    fun setUp() {
        val hostActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.cordova = object : CordovaInterface {
            override val activity: Activity = hostActivity
        }
        plugin.pluginInitialize()
    }

    /**
     * Asserts that execute returned true, meaning the action name was known, and returns the
     * callback so the caller can check for success or an error.
     */
    private fun call(action: String, args: String = "[]"): CallbackContext {
        val callback = CallbackContext()
        assertTrue(plugin.execute(action, JSONArray(args), callback))
        return callback
    }

    private fun ok(action: String, args: String = "[]") {
        val callback = call(action, args)
        // The error message is used as the assertion's message, so a failing call shows why it
        // failed.
        assertEquals(callback.errorMessage, true, callback.succeeded)
    }

    private fun sent(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun initialized() {
        ok("init")
        ShadowLog.clear()
    }

    /**
     * Builds the one-element argument array for the purchase actions. The cost goes in as a string
     * and restored is fixed at false.
     */
    private fun purchase(baseCost: String, state: String, productType: String) =
        """[{"baseCost":"$baseCost","restored":false,"state":"$state","productType":"$productType","productId":"gems"}]"""

    @Test
    fun initComesFirstAndUnknownActionsAreRefused() {
        // Before init a known action is still accepted, with execute returning true, but it
        // answers with an error that starts "trackAdFill failed".
        val early = call("trackAdFill", """["banner"]""")
        assertEquals(false, early.succeeded)
        assertTrue(early.errorMessage!!.startsWith("trackAdFill failed"))

        ok("init")
        // A second init also succeeds.
        ok("init")
        // An action the plugin does not know makes execute return false.
        assertFalse(plugin.execute("showAd", JSONArray(), CallbackContext()))
    }

    @Test
    fun trackAdImpressionSendsRevenueAndThresholdEvents() {
        initialized()
        // The request has no mediation field. AppsFlyer gets one line naming CUSTOM_MEDIATION with
        // ad_unit=banner for "MREC", Facebook gets AdImpression in USD, and a revenue of 0.15
        // crosses only the 0.1 threshold.
        ok("trackAdImpression", """[{"placement":"home","revenue":0.15,"adNetwork":"unity","adFormat":"MREC"}]""")

        assertTrue(sent("AppsFlyer").single().startsWith(
            "logAdRevenue network=unity mediation=CUSTOM_MEDIATION revenue=0.15 currency=USD parameters={ad_unit=banner}"))
        assertTrue(sent("Facebook").contains("logEvent AdImpression valueToSum=0.15 bundle=Bundle[{fb_currency=USD}]"))
        // List contains needs an exact match, so the threshold reached Facebook through the
        // name-only logEvent.
        assertTrue(sent("Facebook").contains("logEvent ad_revenue_over_0_1"))
        assertEquals(listOf("logEvent ad_revenue_over_0_1 bundle=null"), sent("Firebase"))
    }

    @Test
    fun trackCustomAdImpressionDropsUnsupportedOrMissingFormats() {
        initialized()
        // An unsupported format and a missing one are both answered with success, yet neither
        // reaches any of the three SDKs.
        ok("trackCustomAdImpression", """[{"placement":"p","revenue":0.5,"adNetwork":"n","adFormat":"native"}]""")
        ok("trackCustomAdImpression", """[{"placement":"p","revenue":0.5,"adNetwork":"n"}]""")
        assertTrue(sent("AppsFlyer").isEmpty() && sent("Facebook").isEmpty() && sent("Firebase").isEmpty())

        // Padding and case are handled: " Inter " is tracked as interstitial.
        ok("trackCustomAdImpression", """[{"placement":"p","revenue":0.5,"adNetwork":"n","adFormat":" Inter "}]""")
        assertTrue(sent("AppsFlyer").single().contains("revenue=0.5 currency=USD parameters={ad_unit=interstitial}"))
    }

    @Test
    fun setConfigurationTurnsOnAttributionThresholdsAndClickFlags() {
        initialized()
        // With the default configuration a click sends nothing.
        ok("trackAdClick", "[false]")
        assertTrue(sent("Facebook").isEmpty() && sent("AppsFlyer").isEmpty())

        // With these flags only the false click reaches Facebook, as mediation_click. The true
        // click reaches neither Facebook nor AppsFlyer, although CP_CLICK_MMP is set to "yes".
        ok("setConfiguration", """[{"AF_TRACKING_IMPRESSION":"true","MEDIATION_CLICK_FB":"True","CP_CLICK_MMP":"yes"}]""")
        ok("trackAdClick", "[false]")
        ok("trackAdClick", "[true]")
        assertEquals(listOf("logEvent mediation_click"), sent("Facebook"))
        assertTrue(sent("AppsFlyer").isEmpty())

        ok("trackAdImpression", """[{"placement":"p","revenue":0.2,"adNetwork":"n","adFormat":"banner"}]""")
        // drop(1) skips the revenue line. With AF_TRACKING_IMPRESSION set, a revenue of 0.2
        // crosses 0.1 and 0.2, and each crossing goes to AppsFlyer as an event.
        assertEquals(listOf("logEvent ad_revenue_over_0_1 values=null", "logEvent ad_revenue_over_0_2 values=null"),
            sent("AppsFlyer").drop(1))
    }

    @Test
    fun trackPurchaseSendsIapEventsAndRefusesUnknownStates() {
        initialized()
        // "1, 10" gives two AppsFlyer IAP thresholds.
        ok("setConfiguration", """[{"IAP_REVENUE_MMP_THRESHOLD_LIST":"1, 10"}]""")
        // 4.99 crosses 1 but not 10, and Facebook gets custom_iap_fb_sdk for the purchase itself.
        ok("trackPurchase", purchase("4.99", "Succeeded", "Consumable"))
        assertEquals(listOf("logEvent custom_iap_fb_sdk"), sent("Facebook"))
        assertEquals(listOf("logEvent iap_revenue_over_1.0_mmp values=null"), sent("AppsFlyer"))

        // The unknown state "Done" gets an error answer and adds no AppsFlyer event, so the count
        // stays at one.
        val refused = call("trackPurchase", purchase("4.99", "Done", "Consumable"))
        assertEquals(false, refused.succeeded)
        assertEquals(1, sent("AppsFlyer").size)
    }

    @Test
    fun trackSubscriptionAddsRevenueWithoutEvents() {
        initialized()
        ok("setConfiguration", """[{"IAP_REVENUE_MMP_THRESHOLD_LIST":"5"}]""")
        // The subscription's 6.0 goes into IAP revenue, but no event is sent to either SDK.
        ok("trackSubscription", purchase("6", "Succeeded", "Subscription"))
        assertTrue(sent("AppsFlyer").isEmpty() && sent("Facebook").isEmpty())

        // The subscription's 6.0 already counts, so a small purchase crosses 5.
        ok("trackPurchase", purchase("0.5", "Succeeded", "NonConsumable"))
        assertEquals(listOf("logEvent iap_revenue_over_5.0_mmp values=null"), sent("AppsFlyer"))
    }

    @Test
    fun trackCustomPurchaseLogsToFacebook() {
        initialized()
        ok("trackCustomPurchase", """[0.99, "USD", "coins_100"]""")
        assertEquals(listOf("logEvent custom_iap_fb_sdk"), sent("Facebook"))
    }

    @Test
    fun adDisplayFillAndFailReachFirebase() {
        initialized()
        // One rewarded display gives two Firebase events: ad, with type and location, then
        // ad_video, with the location only.
        ok("trackAdDisplay", """["rewarded", "level_end"]""")
        // The fill carries only ad_type, while the fail below carries both type and location.
        ok("trackAdFill", """["banner"]""")
        ok("trackAdFail", """["interstitial", "menu"]""")
        assertEquals(listOf(
            "logEvent ad bundle=Bundle[{ad_type=rewarded, ad_location=level_end}]",
            "logEvent ad_video bundle=Bundle[{ad_location=level_end}]",
            "logEvent ad_fill bundle=Bundle[{ad_type=banner}]",
            "logEvent ad_fail bundle=Bundle[{ad_type=interstitial, ad_location=menu}]"), sent("Firebase"))
    }

    @Test
    fun conversionDataBecomesUserProperties() {
        initialized()
        // The non-organic payload sets ad_network and campaign. The failure then sets ad_network
        // to "unknown", and its "timeout" reason is not written.
        ok("conversionDataReceived", """[{"af_status":"Non-organic","media_source":"tiktok","campaign":"spring"}]""")
        ok("conversionDataFailed", """["timeout"]""")
        assertEquals(listOf("setUserProperty ad_network=tiktok", "setUserProperty campaign=spring",
            "setUserProperty ad_network=unknown"), sent("Firebase"))
    }

    @Test
    fun lifetimeTotalsAreLoggedWithoutSending() {
        initialized()
        ok("logIAPRevenue")
        ok("logAdRevenue")
        assertTrue(sent("AppsFlyer").isEmpty() && sent("Facebook").isEmpty() && sent("Firebase").isEmpty())
    }
}
