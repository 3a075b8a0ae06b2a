/*
 * Serializable tour listing with its departures; nullable fields default to null, so input may
 * omit them.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class TourCatalogEntry(
    val experienceId: String,
    val title: String,
    val slug: String,
    val locationSlug: String,
    val durationHours: Double? = null,
    val imageUrl: String? = null,
    val departures: List<TourDeparture>,
    val region: String? = null,
    ) {
    /**
     * Alias for experienceId with no backing field, so serialization leaves it out.
     */
    val id: String get() = experienceId
}
