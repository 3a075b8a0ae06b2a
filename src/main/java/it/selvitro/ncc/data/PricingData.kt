/*
 * Serializable wrapper carrying a list of route rows as pricing pairs.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class PricingData(
    val pairs: List<RouteRow>
)
