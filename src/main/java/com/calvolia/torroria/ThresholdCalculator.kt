package com.calvolia.torroria

internal class ThresholdCalculator(private val lifetimeRevenue: LifetimeRevenue, configuration: ThresholdCalculatorConfiguration) {
    private var configuration: ThresholdCalculatorConfiguration = configuration
    private var actualThresholdIndex = 0

    val actualThreshold: Double
        get() {
            val thresholds = configuration.thresholds
            return if (actualThresholdIndex in 0 until thresholds.size) {
                thresholds[actualThresholdIndex]
            } else 0.0
        }

    var eventsEnabled: Boolean
        get() = configuration.eventsEnabled
        set(value) { configuration.eventsEnabled = value }

    fun updateConfiguration(config: ThresholdCalculatorConfiguration) {
        config.validate()
        this.configuration = config
        calculateActualThreshold()
    }

    fun calculateThreshold(thresholdReached: ((Double) -> Unit)?) {
        val thresholds = configuration.thresholds
        // Starts one past the current index, so each threshold fires at most once; several crossed
        // in one call fire in ascending order. Example: thresholds [0.0, 1.0, 5.0], index 0,
        // revenue 6.0 fires 1.0, then 5.0, and leaves index 2.
        var tmpIndexPointer = actualThresholdIndex + 1
        while (tmpIndexPointer < thresholds.size) {
            val tmpThreshold = thresholds[tmpIndexPointer]

            val tmpDailyRevenue = lifetimeRevenue.revenue

            if (tmpDailyRevenue >= tmpThreshold) {
                actualThresholdIndex = tmpIndexPointer

                if (configuration.eventsEnabled && thresholdReached != null) {
                    thresholdReached(tmpThreshold)
                }

            } else {
                break
            }
            tmpIndexPointer++
        }
    }

    init {
        configuration.validate()
        calculateActualThreshold()
    }

    /**
     * Relies on the sorted list from validate(). It fires no callbacks, so thresholds already
     * passed are skipped silently.
     */
    private fun calculateActualThreshold() {
        val thresholds = configuration.thresholds
        for (pointer in thresholds.indices) {
            if (thresholds[pointer] <= lifetimeRevenue.revenue) {
                actualThresholdIndex = pointer
            } else {
                break
            }
        }
    }
}
