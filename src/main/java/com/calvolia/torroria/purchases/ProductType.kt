package com.calvolia.torroria.purchases

/**
 * Subscription only adds revenue; the other types also drive threshold events.
 */
enum class ProductType {
    None,
    Consumable,   //e.g. coins, gems
    NonConsumable, //e.g. ad removal
    Subscription;

}
