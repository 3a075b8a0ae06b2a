/*
 * Serializable container for open dispatch cards, offer cards under mine, and package cards;
 * packages becomes an empty list when absent from the input.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DispatchResponse(
    val open: List<DispatchCard>,
    val mine: List<OfferCard>,
    val packages: List<DispatchPackageCard> = emptyList(),
)
