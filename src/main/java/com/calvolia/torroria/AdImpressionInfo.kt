/*
 * Read-only description of one ad impression: network, format, unit, placement, revenue and
 * mediation name.
 */
package com.calvolia.torroria

interface AdImpressionInfo {
    val adNetwork: String
    val adFormat: String
    val adUnitId: String
    val placement: String
    val revenue: Double
    val mediation: String
}
