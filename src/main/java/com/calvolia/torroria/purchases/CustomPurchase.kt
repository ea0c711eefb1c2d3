/*
 * Plain Purchase implementation whose five read-only properties are all supplied through its
 * constructor.
 */
package com.calvolia.torroria.purchases

class CustomPurchase(
    override val baseCost: String,
    override val restored: Boolean,
    override val state: PurchaseState,
    override val productType: ProductType,
    override val productId: String
) : Purchase {

}
