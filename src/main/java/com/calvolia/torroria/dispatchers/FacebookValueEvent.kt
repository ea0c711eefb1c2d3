/*
 * A named event with a value to sum and string parameters, passed to logValueEvent.
 */
package com.calvolia.torroria.dispatchers

internal data class FacebookValueEvent(
    val eventName: String,
    val valueToSum: Double,
    val parameters: Map<String, String>
)
