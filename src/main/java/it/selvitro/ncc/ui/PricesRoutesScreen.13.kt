package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

@Composable
private fun ProposalTile() {
    val nlc = nccLayout()
    val px = nlc.pick(
        44.dp,
        48.dp,
        52.dp,
    )
    Box(
        modifier = Modifier
            .size(px)
            .background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(NccRadius.tile)),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription makes accessibility services skip the icon, since the route
        // text beside it carries the meaning.
        Icon(
            imageVector = Icons.Filled.DirectionsCar,
            contentDescription = null,
            tint = BkColor.azure,
            modifier = Modifier.size(nlc.pick(22.dp, 23.dp, 25.dp)),
        )
    }
}

/**
 * Corpo testuale della proposta: tratta, veicolo e agente, con il prezzo
 * opzionale in un Box separato sotto il testo.
 */
@Composable
private fun ProposalText(
    proposal: AgentProposal,
    showPrice: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        NccText(
            text = "${proposal.fromName} → ${proposal.toName}",
            maxLines = 3,
            style = nccFont(NccFont.Style.CardTitle, BkColor.ink),
        )
        NccText(
            text = "${vehicleLabel(proposal.vehicleType)} · proposta da ${proposal.agentName}",
            style = nccFont(NccFont.Style.Meta, BkColor.muted),
        )
        // When showPrice is false the Box is omitted entirely, so no spacing is added below the
        // meta line.
        if (showPrice) {
            // The top padding adds to the column's 3 dp spacing, giving 5 dp above the price.
            Box(modifier = Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
                ProposalPrice(proposal)
            }
        }
    }
}

@Composable
private fun ProposalPrice(proposal: AgentProposal) {
    // Every child uses alignByBaseline, which overrides Top, so the larger AmountM total and the
    // smaller Meta texts share one baseline.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Importo e prezzo netto allineati sulla linea di base del testo.
        NccText(
            text = proposalEuro(proposal.priceTotal),
            softWrap = false,
            maxLines = 1,
            style = nccFont(NccFont.Style.AmountM, BkColor.ink),
            modifier = Modifier.alignByBaseline(),
        )
        // The separator and net amount appear only when priceNet is non-null, so a proposal
        // without it shows the total alone with no trailing dot.
        proposal.priceNet?.let { net ->
            NccText(
                text = "·",
                style = nccFont(NccFont.Style.Meta, BkColor.faint),
                modifier = Modifier.alignByBaseline(),
            )
            NccText(
                text = "netto ${proposalEuro(net)}",
                softWrap = false,
                maxLines = 1,
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
                modifier = Modifier.alignByBaseline(),
            )
        }
    }
}
