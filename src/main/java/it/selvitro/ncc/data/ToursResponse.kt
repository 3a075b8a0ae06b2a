/*
 * Serializable payload pairing the tour catalog entries with an optional operator region that
 * defaults to null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ToursResponse(
    val tours: List<TourCatalogEntry>,
    val operatorRegion: String? = null,
)
