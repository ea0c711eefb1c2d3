/*
 * Holds one mutable settings object whose defaults cover a Firebase import switch, four
 * clicked-event switches (Facebook or MMP, each for mediation and cross-promotion), five revenue
 * threshold configurations for ad and in-app revenue, and a debug flag. Each threshold
 * configuration is built from an ascending list of values plus a boolean.
 */
package com.calvolia.torroria

/**
 * Default arguments are evaluated on every construction, so each new instance gets its own
 * threshold objects. copy() is shallow, though, so a copied config shares its
 * ThresholdCalculatorConfiguration instances with the source. Any change made through one of those
 * shared objects shows up in both configs.
 */
data class TorroRiaConfig(
    var importFirebaseConfig: Boolean = true,

    var facebookMediationClickedEvents: Boolean = false,
    var mmpMediationClickedEvents: Boolean = false,
    var facebookCrossPromotionClickedEvents: Boolean = false,
    var mmpCrossPromotionClickedEvents: Boolean = false,

    var firebaseAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(
        mutableListOf(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 1.0, 2.0),
        true
    ),
    var mmpAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(
        mutableListOf(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 1.0, 2.0),
        false
    ),
    var facebookAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(
        mutableListOf(
            0.0,
            0.1,
            0.2,
            0.3,
            0.4,
            0.5,
            0.6,
            0.7,
            0.8,
            0.9,
            1.0,
            1.5,
            2.0,
            2.5,
            3.0,
            3.5,
            4.0,
            4.5,
            5.0,
            10.0,
            20.0,
            50.0
        ), true
    ),
    var mmpIapRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(
        mutableListOf(0.0),
        false
    ),
    var facebookIapRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(
        mutableListOf(0.0),
        false
    ),

    var debugMode: Boolean = false
)
