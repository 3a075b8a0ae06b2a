/*
 * Serializable amount for one day, whose day string also serves as its id without being serialized
 * twice.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class StatsDailyPoint(
    val day: String,
    val amount: Double,
) {
    val id: String get() = day
}
