package com.calvolia.torroria.purchases

/**
 * baseCost is parsed as a number; non-numeric values record no revenue.
 */
interface Purchase {
    val baseCost: String; //may be no value on error or restore
    val restored: Boolean;
    val state: PurchaseState;
    val productType: ProductType;
    val productId: String;
}
