/*
 * Listens for LevelPlay impression callbacks and forwards each one to a TorroRiaService as a
 * CustomAdImpressionInfo tagged UnityLevelPlay. bind stores the service before it registers the
 * listener, so the lateinit field is set before a callback can arrive through it. unbind only
 * removes the listener and keeps the service.
 */
package com.calvolia.torroria.connectors

import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.TorroRiaService
import com.calvolia.torroria.CustomAdImpressionInfo
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class LevelPlayConnector : LevelPlayImpressionDataListener {
    lateinit var torroRiaService: TorroRiaService

    fun bind(service: TorroRiaService) {
        this.torroRiaService = service
        LevelPlay.addImpressionDataListener(this)
    }

    fun unbind() {
        LevelPlay.removeImpressionDataListener(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // A null revenue becomes 0.0 and null text fields become empty strings, so the tracked
        // info never holds nulls.
        val revenue = impressionData.revenue ?: 0.0
        val networkName = impressionData.adNetwork ?: ""
        val placement = impressionData.placement ?: ""
        val adUnitIdentifier = impressionData.mediationAdUnitId ?: ""
        val adFormat = impressionData.adFormat ?: ""

        torroRiaService.trackCustomAdImpression(
            CustomAdImpressionInfo(
                mediationType = AdRevenueMediation.UnityLevelPlay,
                placement = placement,
                revenue = revenue,
                adNetwork = networkName,
                adFormat = adFormat,
                adUnitId = adUnitIdentifier)
        )
    }
}
