/*
 * Cancels a market listing by passing only the card's id to the API.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccApi

suspend fun cancelListing(api: NccApi, card: MarketListingCard) {
    api.cancelMarketListing(card.id)
}
