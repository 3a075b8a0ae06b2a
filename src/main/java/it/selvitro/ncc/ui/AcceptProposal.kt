/*
 * Answers a market proposal by passing the card's id and "accept" to respondMarketProposal.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.MarketProposalCard
import it.selvitro.ncc.data.NccApi

suspend fun acceptProposal(api: NccApi, card: MarketProposalCard) {
    api.respondMarketProposal(card.id, "accept")
}
