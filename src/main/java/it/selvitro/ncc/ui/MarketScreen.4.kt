package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.MarketProposalCard
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccResponsiveCard

/**
 * Renders the selected tab; an empty list shows an empty-state message instead of an empty column.
 */
@Composable
private fun MarketContent(
    tab: MarketTab,
    board: MarketBoard,
    busyIds: Set<String>,
    onTake: (MarketListingCard) -> Unit,
    onCancelListing: (MarketListingCard) -> Unit,
    onAcceptProposal: (MarketProposalCard) -> Unit,
    onRejectProposal: (MarketProposalCard) -> Unit,
) {
    when (tab) {
        MarketTab.Board -> {
            if (board.board.isEmpty()) {
                NccEmptyState(
                    icon = Icons.Filled.Storefront,
                    title = "Nessuna corsa da coprire",
                    message = "Quando un collega della tua zona non riesce a coprire un servizio, lo trovi qui.",
                    modifier = Modifier.padding(top = 24.dp)
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    for (card in board.board) {
                        // Only a card whose id is in busyIds gets isLoading set, so one pending
                        // action marks just that card's button.
                        BoardCard(
                            card = card,
                            isBusy = card.id in busyIds,
                            onTake = onTake
                        )
                    }
                }
            }
        }
        MarketTab.Mine -> {
            if (board.mine.isEmpty()) {
                NccEmptyState(
                    icon = NccIcons.checkmarkCircle,
                    title = "Non stai cedendo niente",
                    message = "Se un giorno non riesci a coprire un servizio, aprilo e usa «Cedi al market».",
                    modifier = Modifier.padding(top = 24.dp)
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    val list = board.mine
                    for (card in list) {
                        // Each own listing is given only the proposals that receivedProposals
                        // returns for its id, plus the whole busyIds set.
                        MineCard(
                            card,
                            receivedProposals(board, card.id),
                            busyIds,
                            onCancelListing,
                            onAcceptProposal,
                            onRejectProposal
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BoardCard(card: MarketListingCard, isBusy: Boolean, onTake: (MarketListingCard) -> Unit) {
    // Formatted once so the compact block and the trailing column show the same string.
    val amount = marketEur(card.compensoNet)
    // The tap lambda is remembered keyed on onTake and card, so the button gets the same onClick
    // instance across recompositions and a new one only when the card or the callback changes.
    NccResponsiveCard(
        compactContent = {
            MarketListingBlock(card, marketFacts(card), amount)
        },
        trailingSlot = {
            MarketAmountColumn(amount, null)
        },
        content = {
            NccButton(
                text = "Prendo io questa corsa",
                onClick = remember(onTake, card) { { onTake(card) } },
                style = NccButtonStyle.Azure,
                leadingIcon = Icons.Filled.PanTool,
                isLoading = isBusy
            )
        }
    )
}
