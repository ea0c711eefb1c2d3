/*
 * Plain value holder for one ad impression's mediation, network, format, unit, placement and
 * revenue.
 */
package com.calvolia.torroria

class CustomAdImpression(
    override val mediation: String,
    override val adNetwork: String,
    override val adFormat: String,
    override val adUnitId: String,
    override val placement: String,
    override val revenue: Double,
) : AdImpressionInfo
