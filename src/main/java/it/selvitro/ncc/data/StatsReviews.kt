/*
 * Serializable review summary holding an average rating, a review count and a URL.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class StatsReviews(val rating: Double, val count: Int, val url: String)
