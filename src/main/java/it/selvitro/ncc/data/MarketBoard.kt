/*
 * Serializable holder of six card lists; none has a default, so decoding fails when any key is
 * missing.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketBoard(
    val board: List<MarketListingCard>,
    val mine: List<MarketListingCard>,
    val proposalsReceived: List<MarketProposalCard>,
    val proposalsSent: List<MarketProposalCard>,
    val publishable: List<MarketRideCard>,
    val suggestions: List<MarketSuggestionCard>,
)
