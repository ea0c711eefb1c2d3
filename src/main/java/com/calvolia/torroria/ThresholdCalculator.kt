/*
 * Tracks which revenue threshold the lifetime revenue has passed, as an index into the configured
 * thresholds. Construction and updateConfiguration validate the list, then set the index by
 * scanning from the start without firing events. calculateThreshold then advances the index from
 * the next entry and reports each newly passed threshold. The eventsEnabled property reads and
 * writes the flag on the configuration object itself.
 */
package com.calvolia.torroria

internal class ThresholdCalculator(private val lifetimeRevenue: LifetimeRevenue, private var configuration: ThresholdCalculatorConfiguration) {
    private var currentThresholdIndex = 0

    val currentThreshold: Double
        get() {
            val thresholds = configuration.thresholds
            // Returns 0.0 when the index is outside the list, for example after a configuration
            // with fewer thresholds.
            return if (currentThresholdIndex in 0 until thresholds.size) {
                thresholds[currentThresholdIndex]
            } else 0.0
        }

    var eventsEnabled: Boolean
        get() = configuration.eventsEnabled
        set(value) { configuration.eventsEnabled = value }

    fun updateConfiguration(config: ThresholdCalculatorConfiguration) {
        config.validate()
        this.configuration = config
        calculateCurrentThreshold()
    }

    fun calculateThreshold(thresholdReached: ((Double) -> Unit)?) {
        val thresholds = configuration.thresholds
        // Starts past the current index. With thresholds [0, 1, 5], index 1 and revenue 6, it
        // reports 5.0 and stops at index 2.
        var index = currentThresholdIndex + 1
        while (index < thresholds.size) {
            val threshold = thresholds[index]

            if (lifetimeRevenue.revenue >= threshold) {
                currentThresholdIndex = index

                if (configuration.eventsEnabled && thresholdReached != null) {
                    thresholdReached(threshold)
                }

            } else {
                break
            }
            index++
        }
    }

    init {
        configuration.validate()
        calculateCurrentThreshold()
    }

    private fun calculateCurrentThreshold() {
        val thresholds = configuration.thresholds
        // Stops at the first threshold above revenue, which relies on validate having sorted the
        // list.
        for (index in thresholds.indices) {
            if (thresholds[index] <= lifetimeRevenue.revenue) {
                currentThresholdIndex = index
            } else {
                break
            }
        }
    }
}
