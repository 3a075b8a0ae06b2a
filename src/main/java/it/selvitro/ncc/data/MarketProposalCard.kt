/*
 * Data record for one market proposal, deserialized with kotlinx.serialization, optionally
 * carrying full listing and counter-listing cards.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input may omit them; id, listingId, type, status and
 * createdAt are required.
 */
@Serializable
data class MarketProposalCard(
    val id: String,
    val listingId: String,
    val type: String,
    val status: String,
    val message: String? = null,
    val proposerName: String? = null,
    val createdAt: String,
    val listing: MarketListingCard? = null,
    val counterListing: MarketListingCard? = null,
)
