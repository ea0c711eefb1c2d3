/*
 * Holds the thresholds and event flag; validate sorts them in place and puts 0.0 first if it is
 * missing.
 */
package com.calvolia.torroria

data class ThresholdCalculatorConfiguration(var thresholds: MutableList<Double> = mutableListOf(0.0), var eventsEnabled: Boolean = true) {
    fun validate() {
        thresholds.sort()

        if (thresholds.isEmpty() || thresholds[0] != 0.0) {
            thresholds.add(0, 0.0)
        }
    }
}
