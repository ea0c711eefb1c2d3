package com.calvolia.torroria

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.calvolia.torroria.TorroRiaService.EventHistoryType
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TorroRiaServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs init and then clears the log, so that subscription and setup lines do not mix into a
     * test's assertions.
     */
    private fun started() = TorroRiaService(TorroRiaConfig()).apply {
        init(context, false)
        ShadowLog.clear()
    }

    /**
     * Returns only the message text of each entry under the tag, in the order the entries were
     * logged.
     */
    private fun sent(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * The third constructor argument is the ad format, fixed here at "banner"; only the mediation
     * name and the revenue vary between tests.
     */
    private fun impression(revenue: Double, mediation: String = "Custom") =
        CustomAdImpression(mediation, "unity", "banner", "unit", "home", revenue)

    @Test
    fun appLovinRevenueMessagesAreTrackedOnTheirTopicOnly() {
        started()
        val data = Bundle().apply {
            putDouble("revenue", 0.3)
            putString("ad_format", "INTER")
            putString("network_name", "vungle")
        }
        // A message on any other topic must reach no tracker, so AppsFlyer's log stays empty.
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "other_events"))
        assertTrue(sent("AppsFlyer").isEmpty())

        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
        // The expected line shows the mapping: network_name becomes the network, the AppLovin
        // source becomes APPLOVIN_MAX, and ad_format "INTER" becomes ad_unit=interstitial.
        assertTrue(sent("AppsFlyer").single().startsWith(
            "logAdRevenue network=vungle mediation=APPLOVIN_MAX revenue=0.3 currency=USD parameters={ad_unit=interstitial}"))
    }

    @Test
    fun mediationImpressionsAreTrackedOnceAfterARepeatedInit() {
        started()
        TorroRiaService(TorroRiaConfig()).init(context, false)
        LevelPlay.deliverImpression(LevelPlayImpressionData(0.2, "unity", "p", "unit", "rewarded"))
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(
            Bundle().apply { putDouble("revenue", 0.1); putString("ad_format", "BANNER") }, "max_revenue_events"))
        // Cuts each line down to its mediation and revenue. For example, "...mediation=IRONSOURCE
        // revenue=0.2 currency=USD..." gives "IRONSOURCE revenue=0.2". The list keeps the delivery
        // order, LevelPlay first.
        assertEquals(listOf("IRONSOURCE revenue=0.2", "APPLOVIN_MAX revenue=0.1"),
            sent("AppsFlyer").map { it.substringAfter("mediation=").substringBefore(" currency") })
    }

    @Test
    fun eventHistoryIsKeptPerTracker() {
        val service = TorroRiaService(TorroRiaConfig())
        // The flag is false before init and true after it.
        assertFalse(service.initializedSuccess.value)
        service.init(context, false)
        assertTrue(service.initializedSuccess.value)

        // Each call lands in its own history: the impression in IMPRESSIONS, the fill in ANALYTICS
        // and the IAP total in REVENUE.
        service.trackCustomAdImpression(impression(0.05))
        service.trackAdFill("banner")
        service.logIAPRevenue()
        assertEquals("Ad impression: format=banner, revenue=0.05",
            service.getEventHistory(EventHistoryType.IMPRESSIONS).getHistory().single())
        // "firebase: no_tablet" comes before the fill and this test never clears history, so init
        // writes it.
        assertEquals(listOf("firebase: no_tablet", "Ad fill: type=banner"),
            service.getEventHistory(EventHistoryType.ANALYTICS).getHistory())
        // No purchase was tracked, so the IAP total reads 0.0.
        assertEquals(listOf("Current iap revenue: 0.0"), service.getEventHistory(EventHistoryType.REVENUE).getHistory())
    }

    @Test
    fun freeTextMediationNamesAreMatched() {
        // Padding and lowercase are accepted: " google_admob " is matched to GOOGLE_ADMOB.
        started().trackCustomAdImpression(impression(0.01, " google_admob "))
        assertTrue(sent("AppsFlyer").single().contains("mediation=GOOGLE_ADMOB revenue=0.01"))
    }

    @Test
    fun lifetimeRevenueSurvivesARestartAndTrackingBeforeInitStaysInMemory() {
        // A revenue of 0.25 crosses the 0.1 and 0.2 thresholds, and each is sent to Firebase once,
        // in ascending order.
        started().trackCustomAdImpression(impression(0.25))
        assertEquals(listOf("logEvent ad_revenue_over_0_1 bundle=null", "logEvent ad_revenue_over_0_2 bundle=null"),
            sent("Firebase"))

        // The new service starts from the stored 0.25. Adding 0.125 gives 0.375, which crosses
        // only 0.3, and the two earlier thresholds do not fire again.
        val restarted = started()
        restarted.trackCustomAdImpression(impression(0.125))
        assertEquals(listOf("logEvent ad_revenue_over_0_3 bundle=null"), sent("Firebase"))
        // logAdRevenue writes the running total into the impressions history and sends nothing.
        restarted.logAdRevenue()
        assertEquals("Current ad revenue: 0.375", restarted.getEventHistory(EventHistoryType.IMPRESSIONS).getHistory().last())

        ShadowLog.clear()
        // This service is never initialized. Its in-memory total still becomes 1.0, but nothing
        // reaches AppsFlyer and the stored value stays at the earlier 0.375.
        val early = TorroRiaService(TorroRiaConfig())
        early.trackCustomAdImpression(impression(1.0))
        early.logAdRevenue()
        assertEquals("Current ad revenue: 1.0", early.getEventHistory(EventHistoryType.IMPRESSIONS).getHistory().last())
        assertTrue(sent("AppsFlyer").isEmpty())
        // The total is stored as a string in the "calvolia" preferences file, under the key
        // "ad_impression_tracking".
        assertEquals("0.375", context.getSharedPreferences("calvolia", Context.MODE_PRIVATE)
            .getString("ad_impression_tracking", null))
    }
}
