package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.MarketProposalCard
import it.selvitro.ncc.design.NccResponsiveCard
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle

/**
 * Card di un annuncio pubblicato dall'utente: dettagli e proposte ricevute, importo e,
 * finché l'annuncio è aperto, il pulsante per ritirarlo dalla bacheca.
 */
@Composable
private fun MineCard(
    n: MarketListingCard,
    recv: List<MarketProposalCard>,
    busy: Set<String>,
    onCancel: (MarketListingCard) -> Unit,
    onAccept: (MarketProposalCard) -> Unit,
    onReject: (MarketProposalCard) -> Unit,
) {
    val open = n.status == "open"
    // The remaining time is read from the clock only during composition, so it changes only when
    // the card recomposes. It stays null for closed listings, which then show no residual in
    // either the block or the amount column.
    val residuo = if (open) marketResiduo(n.expiresDate, System.currentTimeMillis()) else null
    NccResponsiveCard(
        highlighted = open,
        facts = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MarketListingBlock(n, marketFacts(n, true), status = n.status, residuo = residuo, emphasized = false)
                // busy holds both proposal and listing ids. A row is marked busy while its own id
                // is in the set.
                recv.forEach { ReceivedRow(it, it.id in busy, onAccept, onReject) }
            }
        },
        amount = { MarketAmountColumn(marketEur(n.compensoNet), residuo) },
        actions = {
            if (open) {
                // Disabled while this listing's id is busy, so a withdrawal in progress cannot be
                // sent twice.
                NccSmallButton(
                    label = "Ritira dalla bacheca",
                    onClick = { onCancel(n) },
                    style = NccSmallButtonStyle.DestructiveOutline,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.AutoMirrored.Filled.Undo,
                    enabled = n.id !in busy,
                )
            }
        },
    )
}
