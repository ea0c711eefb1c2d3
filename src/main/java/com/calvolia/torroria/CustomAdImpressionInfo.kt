/*
 * Ad impression data whose mediation name is read from an AdRevenueMediation value instead of
 * being stored as text.
 */
package com.calvolia.torroria

data class CustomAdImpressionInfo(
    private val mediationType: AdRevenueMediation,
    override val placement: String,
    override val revenue: Double,
    override val adNetwork: String,
    override val adFormat: String,
    override val adUnitId: String

) : AdImpressionInfo {
    override val mediation: String
        get() = mediationType.wireName
}
