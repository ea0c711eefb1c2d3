package com.calvolia.torroria.purchases

/**
 * Only Succeeded purchases add revenue; other states are ignored by tracking.
 */
enum class PurchaseState {
    Unspecified, //not in specal case, just fill baseCost if you know it
    Succeeded,
    Failed,
    Pending
}
