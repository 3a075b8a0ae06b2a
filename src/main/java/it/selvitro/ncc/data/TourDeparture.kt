/*
 * Describes one serializable tour departure, with an optional pickup time and optional net and
 * total prices for sedan and minivan.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * The id getter has no backing field, so kotlinx.serialization does not write it and it always
 * equals slug.
 */
@Serializable
data class TourDeparture(
    val slug: String,
    val label: String,
    val pickupTime: String? = null,
    val sedanNet: Double? = null,
    val minivanNet: Double? = null,
    val sedanTotal: Double? = null,
    val minivanTotal: Double? = null,
    val active: Boolean,
) { val id: String get() = slug }
