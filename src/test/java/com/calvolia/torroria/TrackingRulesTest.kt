package com.calvolia.torroria

import com.calvolia.torroria.dispatchers.FirebaseService
import com.calvolia.torroria.purchases.CustomPurchase
import com.calvolia.torroria.purchases.IapRevenueTracking
import com.calvolia.torroria.purchases.ProductType
import com.calvolia.torroria.purchases.PurchaseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    /**
     * Several objects share this within one test, so a value one of them writes, such as a stored
     * total, is seen by the next.
     */
    private val preferences = InMemorySharedPreferences()

    @Test
    fun thresholdCalculatorFiresEachCrossedThresholdOnceInAscendingOrder() {
        val revenue = LifetimeRevenue()
        // The thresholds are given unsorted, and the test expects them to fire in ascending order.
        val calculator = ThresholdCalculator(revenue, ThresholdCalculatorConfiguration(mutableListOf(5.0, 1.0, 2.0)))
        val fired = mutableListOf<Double>()
        // With a total of 2.5, the first calculation fires 1.0 and 2.0.
        revenue.increase(2.5)
        calculator.calculateThreshold { fired.add(it) }
        // No revenue was added since the last call, so nothing fires: crossed thresholds are
        // remembered.
        calculator.calculateThreshold { fired.add(it) }
        // The total reaches 5.5, so only 5.0 is left to fire.
        revenue.increase(3.0)
        calculator.calculateThreshold { fired.add(it) }
        assertEquals(listOf(1.0, 2.0, 5.0), fired)

        // LifetimeRevenue reads the string "2.0" under the key "passed" as its starting total.
        preferences.edit().putString("passed", "2.0").apply()
        val restored = LifetimeRevenue(preferences, "passed")
        val resumed = ThresholdCalculator(restored, ThresholdCalculatorConfiguration(mutableListOf(1.0, 2.0, 5.0)))
        fired.clear()
        // 2.0 + 4.0 = 6.0. The thresholds 1.0 and 2.0 were already at or below the restored total,
        // so only 5.0 fires.
        restored.increase(4.0)
        resumed.calculateThreshold { fired.add(it) }
        assertEquals(listOf(5.0), fired)
    }

    @Test
    fun thresholdConfigurationIsSortedAndStartsAtZero() {
        // validate sorts the list and puts 0.0 first when it is missing. An empty list becomes
        // [0.0], and an existing 0.0 is not added twice.
        assertEquals(listOf(0.0, 1.0, 3.0), ThresholdCalculatorConfiguration(mutableListOf(3.0, 1.0)).apply { validate() }.thresholds)
        assertEquals(listOf(0.0), ThresholdCalculatorConfiguration(mutableListOf()).apply { validate() }.thresholds)
        assertEquals(listOf(0.0, 2.0), ThresholdCalculatorConfiguration(mutableListOf(2.0, 0.0)).apply { validate() }.thresholds)
    }

    @Test
    fun adFormatsAreNormalisedAndUnsupportedOnesDropped() {
        val tracking = AdImpressionTracking(TorroRiaConfig(), AttributionService(), null, null, preferences)
        // The inputs mix padding, case and aliases. "MREC" maps to banner, "inter" to interstitial
        // and "Rewarded" to rewarded_video, "admob_immersive" is kept as it is, and "native" and
        // the blank format are dropped.
        listOf(" MREC ", "inter", "Rewarded", "admob_immersive", "native", " ").forEach {
            tracking.trackAdImpression(CustomAdImpression("Custom", "n", it, "u", "p", 0.01))
        }
        assertEquals(listOf(
            "Ad impression: format=banner, revenue=0.01",
            "Ad impression: format=interstitial, revenue=0.01",
            "Ad impression: format=rewarded_video, revenue=0.01",
            "Ad impression: format=admob_immersive, revenue=0.01",
            "Ad impression dropped: unsupported format=native",
            "Ad impression dropped: unsupported format=<blank>"), tracking.getHistory().getHistory())
        // Only the four accepted impressions count: 4 × 0.01 = 0.04. A tolerance is used because
        // the sum of these doubles need not be exact.
        assertEquals(0.04, preferences.getString("ad_impression_tracking", null)!!.toDouble(), 1e-9)
    }

    @Test
    fun mediationWireNamesAndAliasesAreMatched() {
        // Case, padding, underscores and aliases are all matched. "ironsource" falls to Custom
        // rather than to UnityLevelPlay.
        mapOf(
            "LevelPlay" to AdRevenueMediation.UnityLevelPlay, "unity_level_play" to AdRevenueMediation.UnityLevelPlay,
            " almax " to AdRevenueMediation.AppLovinMax, "AppLovinMax" to AdRevenueMediation.AppLovinMax,
            "GoogleAdMob" to AdRevenueMediation.AdMob, "direct_monetization_network" to AdRevenueMediation.Direct,
            "Direct" to AdRevenueMediation.Direct, "ironsource" to AdRevenueMediation.Custom
        ).forEach { (name, mediation) -> assertEquals(name, mediation, AdRevenueMediation.fromWireName(name)) }
    }

    @Test
    fun iapThresholdListsKeepPositiveNumbersOnlyAndNeedFirebaseImport() {
        // Builds a succeeded consumable purchase of "gems", with the cost passed as a string.
        fun purchase(cost: String, restored: Boolean = false) =
            CustomPurchase(cost, restored, PurchaseState.Succeeded, ProductType.Consumable, "gems")
        // "x" is not a number and -1 is not positive, so only 5 and 10 should remain.
        val list = mapOf("IAP_REVENUE_FB_THRESHOLD_LIST" to "10, x, -1, 5")

        // With importFirebaseConfig off the list is ignored, so a purchase of 12 records only
        // custom_iap_fb_sdk and no threshold.
        val ignored = IapRevenueTracking(TorroRiaConfig(importFirebaseConfig = false), null, null, InMemorySharedPreferences())
        ignored.setConfiguration(TorroRiaConfig(importFirebaseConfig = false), list)
        ignored.trackPurchase(purchase("12"))
        assertEquals(listOf("custom_iap_fb_sdk"), ignored.getHistory().getHistory())

        val tracking = IapRevenueTracking(TorroRiaConfig(), null, null, preferences)
        tracking.setConfiguration(TorroRiaConfig(), list)
        // The history below has one custom_iap_fb_sdk entry for three purchases, so the restored
        // purchase and the non-numeric one add no entry. The 12 then comes with both the 5.0 and
        // 10.0 thresholds.
        tracking.trackPurchase(purchase("6", restored = true))
        tracking.trackPurchase(purchase("free"))
        tracking.trackPurchase(purchase("12"))
        assertEquals(listOf("custom_iap_fb_sdk", "iap_revenue_over_5.0_fb", "iap_revenue_over_10.0_fb"),
            tracking.getHistory().getHistory())
    }

    @Test
    fun eventHistoryKeepsTheLatestTwenty() {
        val history = EventHistory("test")
        // Twenty-five entries go into a history capped at twenty, so the oldest five, e0 to e4,
        // are dropped.
        repeat(25) { history.addToHistory("e$it") }
        assertEquals((5..24).map { "e$it" }, history.getHistory())
    }

    @Test
    fun nonNumericStoredRevenueStartsAtZero() {
        // A non-numeric stored total is read as 0.0 without failing, and the next increase
        // overwrites it with "1.5".
        preferences.edit().putString("lifetime_revenue", "lots").apply()
        val revenue = LifetimeRevenue(preferences)
        assertEquals(0.0, revenue.revenue, 0.0)
        revenue.increase(1.5)
        assertEquals("1.5", preferences.getString("lifetime_revenue", null))
    }

    @Test
    fun inMemoryPreferencesClearRemoveAndNullRules() {
        preferences.edit().putString("a", "1").putInt("n", 3).putString("gone", "x").apply()
        // clear() drops the older keys and also "queued", which was put before it in the same
        // editor. The put after clear survives, so only "b" is left.
        preferences.edit().putString("queued", "lost").clear().putString("b", "2").apply()
        assertEquals(setOf("b"), preferences.all.keys)

        preferences.edit().putString("c", "3").putString("d", "4").apply()
        // Removing "c" and putting null for "d" both delete the key.
        preferences.edit().remove("c").putString("d", null).apply()
        assertEquals(setOf("b"), preferences.all.keys)
        // "n" no longer exists after the clear, so the default is returned.
        assertEquals("none", preferences.getString("n", "none"))
        // "b" holds a string, so getInt returns the default 7 rather than parsing "2".
        assertEquals(7, preferences.getInt("b", 7))
        // contains accepts a null key and answers false.
        assertFalse(preferences.contains(null))
    }

    @Test
    fun conversionDataBranches() {
        // Calls reaching this service appear in the log under the "Firebase" tag.
        val firebase = FirebaseService(RuntimeEnvironment.getApplication())
        val tracking = BasicAnalyticsTracking(TorroRiaConfig(), null, null, firebase, null, preferences)
        // Clears the log, passes in one conversion payload and returns only the Firebase lines
        // that payload caused.
        fun properties(data: Map<String, Any>): List<String> {
            ShadowLog.clear()
            tracking.conversionDataReceived(data)
            return ShadowLog.getLogsForTag("Firebase").map { it.msg }
        }
        // With no af_status, ad_network is set to organic, and af_ad is still passed on as its own
        // property.
        assertEquals(listOf("setUserProperty ad_network=organic", "setUserProperty af_ad=banner_7"),
            properties(mapOf("af_ad" to "banner_7")))
        // A payload holding only af_status, organic or not, sets no property.
        assertTrue(properties(mapOf("af_status" to "Organic")).isEmpty())
        assertTrue(properties(mapOf("af_status" to "Non-organic")).isEmpty())
        // A non-organic payload sets ad_network from media_source and also sets campaign. A JSON
        // null campaign comes out as campaign=null.
        assertEquals(listOf("setUserProperty ad_network=meta", "setUserProperty campaign=null"),
            properties(mapOf("af_status" to "Non-organic", "media_source" to "meta", "campaign" to org.json.JSONObject.NULL)))
    }
}
