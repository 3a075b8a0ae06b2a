/*
 * Serializable review summary: a rating, counts, an Int distribution and an optional siteUrl.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsSummary(
    val rating: Double,
    val total: Int,
    val publicCount: Int,
    val dist: List<Int>,
    val siteUrl: String? = null,
)
