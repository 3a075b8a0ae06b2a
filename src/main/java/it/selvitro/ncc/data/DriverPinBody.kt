/*
 * Serializable body that holds a single pin string for kotlinx.serialization encoding.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverPinBody(
    val pin: String,
)
