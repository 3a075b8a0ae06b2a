package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar as FilledDirectionsCar
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPills
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.localNccCardIsHorizontal

@Composable
private fun MarketListingBlock(
    card: MarketListingCard,
    facts: List<MarketFact>,
    trailingAmount: String? = null,
    status: String? = null,
    residuo: String? = null,
    showsNotes: Boolean = true,
) {
    val l = nccLayout()
    val wide = localNccCardIsHorizontal.current
    // In wide mode the amount is shown in the header, so the amount fact chip
    // is dropped from the facts cluster.
    val shownFacts = if (wide) facts.filter { it.kind != MarketFactKind.Amount } else facts
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // --- header: DirectionsCar + "from → to" + trailing (mobile) + status ---
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.FilledDirectionsCar, null,
                modifier = Modifier.padding(top = 2.dp).size(l.pick(22.dp, 23.dp, 24.dp)),
                tint = BkColor.azure)
            // weight(1f) gives the title the leftover width and pushes the pills to the end of the
            // row.
            NccText("${card.routeFrom} → ${card.routeTo}", Modifier.weight(1f),
                font = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // The amount pill appears only in the mobile header, and a null amount shows no pill.
            if (trailingAmount != null && !wide) MarketAmountPill(trailingAmount)
            if (status != null) NccPill(NccPills.market(status))
        }
        // --- facts: stacked rows (mobile) or wrapping inline chips (wide) ---
        if (wide) {
            NccFlowRow(horizontalSpacing = 18.dp, verticalSpacing = 8.dp) {
                shownFacts.forEach { InlineFact(it) }
            }
        } else {
            // Here wide is false, so shownFacts is the full list; this local name shadows the
            // parameter.
            val facts = shownFacts
            NccGroup { facts.forEach { item { RowFact(it) } } }
        }
        // --- badges / notes ---
        if (card.childSeat) NccChildSeatPill()
        // This is an exact, case-sensitive match, so any other value, including null, shows no
        // notice.
        if (card.sourceType == "external") {
            NccNotice(NccNoticeTone.Info, null, Icons.Outlined.Payments,
                "Corsa esterna · incassi a bordo dal cliente")
        }
        // Residuo: only the mobile layout renders it, as an amber notice.
        if (!wide && !residuo.isNullOrEmpty()) {
            // The null check above lets residuo be passed as a non-null String.
            NccNotice(NccNoticeTone.Amber, null, Icons.Outlined.HourglassEmpty, residuo)
        }
        // Null or empty notes show nothing, and showsNotes = false hides even non-empty notes.
        if (showsNotes) card.notes?.takeIf { it.isNotEmpty() }?.let {
            NccNotice(NccNoticeTone.Info, null, NccIcons.bubbleLeft, it)
        }
    }
}


/**
 * Poster facts have no icon. The exhaustive when means any new kind must be mapped here and in
 * color().
 */
private fun MarketFactKind.icon(): ImageVector? = when (this) {
    MarketFactKind.When -> NccIcons.calendar
    MarketFactKind.Pax -> Icons.Outlined.People
    MarketFactKind.Vehicle -> Icons.Outlined.DirectionsCar
    MarketFactKind.Luggage -> Icons.Outlined.Luggage
    MarketFactKind.Poster -> null
    MarketFactKind.Amount -> NccIcons.eurosign
}

/**
 * When, Luggage and Amount share amber, so colour alone does not tell those facts apart.
 */
private fun MarketFactKind.color(): Color = when (this) {
    MarketFactKind.When, MarketFactKind.Luggage, MarketFactKind.Amount -> BkColor.amber
    MarketFactKind.Pax -> BkColor.azure
    MarketFactKind.Vehicle -> BkColor.ok
    MarketFactKind.Poster -> BkColor.ink
}
