package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.nccLayout

/**
 * Proposta dell'agent come card, con i pulsanti «Conferma» e rifiuto.
 * Layout responsivo: due strati con twoPane, riga con pulsanti impilati su
 * compact, riga singola con la tariffa negli altri casi.
 */
@Composable
private fun ProposalCard(
    proposal: AgentProposal,
    busy: Boolean,
    twoPane: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
) {
    val lc = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    // The padding grows with the layout class, from 12dp to 16dp.
    val cardModifier = Modifier
        .fillMaxWidth()
        .background(BkColor.card, shape)
        .border(1.dp, BkColor.amber.copy(alpha = 0.25f), shape)
        .padding(lc.pick(12.dp, 14.dp, 16.dp))
    Box(modifier = cardModifier) {
        // twoPane is checked first, so it wins over the layout class: even a Compact screen gets
        // the two-layer form when twoPane is true.
        when {
            // Due strati: dettaglio sopra, pulsanti azione sotto.
            twoPane -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ProposalText(proposal, true)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The same weight(1f) modifier is passed to each button, so they split the row
                    // width equally.
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Compact — icona / dettaglio / pulsanti impilati.
            lc == NccLayoutClass.Compact -> Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProposalTile()
                ProposalText(proposal, true, modifier = Modifier.weight(1f))
                // The fixed 96dp column keeps the stacked buttons equally wide. The weighted text
                // takes whatever width is left in the row.
                Column(modifier = Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Riga singola: icona, dettaglio, tariffa e pulsanti affiancati.
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProposalTile()
                ProposalText(proposal, false, modifier = Modifier.weight(1f))
                // Only this single-row layout shows the price as its own element.
                ProposalPrice(proposal = proposal)
                // The fixed 240dp row gives each of two buttons about (240 − 10) / 2 = 115dp. The
                // weighted text absorbs the rest of the width.
                Row(modifier = Modifier.width(240.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
