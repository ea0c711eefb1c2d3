/*
 * Keeps a running total of ad revenue, optionally persisted as a string under one
 * SharedPreferences key.
 */
package com.calvolia.torroria

import android.content.SharedPreferences

internal class LifetimeRevenue() {
    private var sharedPreferences: SharedPreferences? = null
    private var prefsKey: String = DEFAULT_PREFS_KEY

    var revenue: Double = 0.0
        private set

    constructor(sharedPreferences: SharedPreferences, prefsKey: String = DEFAULT_PREFS_KEY) : this() {
        this.sharedPreferences = sharedPreferences
        this.prefsKey = prefsKey
        // A missing or non-numeric stored value leaves revenue at 0.0.
        sharedPreferences.getString(prefsKey, null)?.toDoubleOrNull()?.let { persistedValue ->
            revenue = persistedValue
        }
    }

    fun increase(amount: Double) {
        revenue += amount
        // Without preferences (the no-arg constructor), the total is kept in memory only. For
        // example, a stored 1.5 followed by increase(0.25) writes 1.75.
        sharedPreferences
            ?.edit()
            ?.putString(prefsKey, revenue.toString())
            ?.apply()
    }

    companion object {
        private const val DEFAULT_PREFS_KEY = "lifetime_revenue"
    }
}
