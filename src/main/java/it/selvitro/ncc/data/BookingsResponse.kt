/*
 * Serializable list of service cards with an optional cursor, null by default.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.ServiceCard
import kotlinx.serialization.Serializable

@Serializable
data class BookingsResponse(
    val bookings: List<ServiceCard>,
    val nextCursor: String? = null,
)
