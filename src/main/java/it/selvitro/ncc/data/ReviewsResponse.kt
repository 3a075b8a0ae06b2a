/*
 * Serializable list of review cards plus an optional summary, which falls back to null when absent
 * from the input.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsResponse(
    val reviews: List<ReviewCard>,
    val summary: ReviewsSummary? = null
)
