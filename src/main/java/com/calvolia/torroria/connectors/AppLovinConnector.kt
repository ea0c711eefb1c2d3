/*
 * Receives ad revenue messages from the AppLovin communicator and forwards each one to the bound
 * TorroRiaService as a CustomAdImpressionInfo tagged AppLovinMax. Callers bind a service and call
 * subscribe. Messages that arrive before bind are dropped, because the service is still null.
 */
package com.calvolia.torroria.connectors

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.TorroRiaService
import com.calvolia.torroria.CustomAdImpressionInfo

class AppLovinConnector : AppLovinCommunicatorSubscriber {
    var torroRiaService: TorroRiaService? = null

    fun subscribe() {
        AppLovinCommunicator.getInstance().subscribe(this, "max_revenue_events")
    }

    /**
     * The topic must match the one used in subscribe, or the subscription stays in place.
     */
    fun unsubscribe() {
        AppLovinCommunicator.getInstance().unsubscribe(this, "max_revenue_events")
    }

    fun bind(service: TorroRiaService) {
        this.torroRiaService = service
    }

    /**
     * The identifier this subscriber presents to the communicator.
     */
    override fun getCommunicatorId(): String {
        return "boom_bit"
    }

    override fun onMessageReceived(appLovinCommunicatorMessage: AppLovinCommunicatorMessage?) {
        if (appLovinCommunicatorMessage == null) { return }
        if ("max_revenue_events" != appLovinCommunicatorMessage.topic) { return }

        val bundle = appLovinCommunicatorMessage.messageData
        // getDouble yields 0.0 when the revenue key is absent, and absent string fields become
        // empty strings below.
        val revenue = bundle.getDouble("revenue")
        val adFormat = bundle.getString("ad_format")
        val networkName = bundle.getString("network_name")
        val placement = bundle.getString("third_party_ad_placement_id")
        val adUnitIdentifier = bundle.getString("max_ad_unit_id")

        torroRiaService?.trackCustomAdImpression(CustomAdImpressionInfo(mediationType = AdRevenueMediation.AppLovinMax,
            revenue = revenue,
            adNetwork = networkName ?: "",
            placement = placement ?: "",
            adFormat = adFormat ?: "",
            adUnitId = adUnitIdentifier ?: ""))
    }
}
