package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.MarketProposalCard
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont

/**
 * Card for a received proposal: type chip and proposer, the offered counter-listing if any,
 * the optional message, and the `Accetta` / `Rifiuta` actions.
 */
@Composable
private fun ReceivedRow(
    card: MarketProposalCard,
    isBusy: Boolean,
    onAccept: (MarketProposalCard) -> Unit,
    onReject: (MarketProposalCard) -> Unit,
) {
    // One shape instance is shared by background and border so their corners line up.
    val shape = RoundedCornerShape(NccRadius.tile)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.card2.copy(alpha = 0.6f), shape)
            .border(0.5.dp, BkColor.line, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Head — tipo della proposta + il mittente.
        NccFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 6.dp) {
            // Only type "swap" gets the swap icon; every other type, including unknown values,
            // gets the hand icon.
            NccPill(
                receivedTypeChipText(card.type),
                tone = BkChipTone.Amber,
                icon = if (card.type == "swap") Icons.Filled.SwapHoriz else Icons.Filled.PanTool,
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same fallback name feeds the avatar and the title, so both match when
                // proposerName is null.
                NccAvatar(
                    name = card.proposerName ?: "Operatore NCC",
                    size = 26.dp,
                )
                NccText(
                    card.proposerName ?: "Operatore NCC",
                    style = nccFont(NccFont.Style.RowTitle, BkColor.ink),
                )
            }
        }
        // Annuncio offerto in cambio, se presente.
        card.counterListing?.let { offered ->
            NccText(
                "Offre: ${offered.routeFrom} → ${offered.routeTo} · ${marketPickup(offered.pickupDate, offered.pickupAt)} · ${marketEur(offered.compensoNet)}",
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
        }
        // A null or empty message omits the line; a whitespace-only message is still shown in
        // quotes.
        card.message?.takeIf { it.isNotEmpty() }?.let { msg ->
            NccText(
                "“$msg”",
                style = nccFont(NccFont.Style.Meta, BkColor.muted).copy(fontStyle = FontStyle.Italic),
            )
        }
        // Capped at 420dp so wide layouts don't stretch the buttons; weight(1f) splits the row
        // equally between the two.
        Row(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reject is disabled while isBusy is true, and Accept shows its loading state instead,
            // so the two actions cannot both start on the same card.
            NccSmallButton(
                label = "Accetta",
                onClick = remember(card, onAccept) { { onAccept(card) } },
                modifier = Modifier.weight(1f),
                style = NccSmallButtonStyle.Azure,
                leadingIcon = NccIcons.checkmark,
                isLoading = isBusy,
            )
            NccSmallButton(
                label = "Rifiuta",
                onClick = remember(card, onReject) { { onReject(card) } },
                modifier = Modifier.weight(1f),
                style = NccSmallButtonStyle.Outline,
                enabled = !isBusy,
            )
        }
    }
}
