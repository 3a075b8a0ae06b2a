/*
 * Claims a market listing by handing its id to NccApi.claimListing.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccApi

suspend fun claimMarketListing(api: NccApi, listing: MarketListingCard) {
    api.claimListing(listing.id)
}
