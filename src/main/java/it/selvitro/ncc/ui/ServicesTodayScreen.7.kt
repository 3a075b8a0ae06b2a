package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccFirstThatFits
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// The hero card's details block: the kicker, the day and countdown chips, the time,
// the route, the guest line, the meta line and the child-seat pill.
@Composable
private fun HeroDetails(
    card: ServiceCard,
    dayChip: String?,
    countdown: String?,
    modifier: Modifier,
) {
    val nlc = nccLayout()
    // Only the route size depends on this. Narrower layouts use a fixed 15 instead of the
    // card-title size.
    val regular = nlc.isRegularOrWider
    val metaPx = NccFont.size(NccFont.Style.Meta, nlc)
    // Also sets the time's letter spacing to -2% of its size; a size of 40 gives -0.8.
    val amountPx = NccFont.size(NccFont.Style.AmountXL, nlc)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(nlc.pick(5.dp, 6.dp, 7.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Day chip + countdown pill + kicker, adaptive horizontal/vertical
        NccFirstThatFits(
            {
                // Both layouts hold the same items in the same order, so whichever one is used,
                // nothing is dropped.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeroKicker(nlc)
                    // A null countdown or day chip is left out. If both are null, only the kicker
                    // shows, and in the stacked layout the inner row is empty.
                    if (countdown != null) CountdownPill(countdown, nlc)
                    if (dayChip != null) NccPill(dayChip, tone = BkChipTone.Neutral)
                }
            },
            {
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HeroKicker(nlc)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (countdown != null) CountdownPill(countdown, nlc)
                        if (dayChip != null) NccPill(dayChip, tone = BkChipTone.Neutral)
                    }
                }
            },
        )

        // Time
        NccText(
            text = card.slotTime ?: "—",
            maxLines = 1,
            style = nccTextStyle(
                size = amountPx,
                weight = FontWeight.ExtraBold,
                color = BkColor.ink,
                displayFont = true,
                letterSpacing = amountPx * -0.02f,
            ),
        )

        // Route
        NccText(
            text = heroRoute(card),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(
                size = if (regular) NccFont.size(NccFont.Style.CardTitle, nlc) else 15f,
                weight = FontWeight.Bold,
                color = BkColor.ink,
            ),
        )

        // Pickup → drop-off with pin icon
        if (!card.routeLabel.isNullOrEmpty()) {
            // Shown only when routeLabel is non-empty, but the text uses fromLabel and toLabel,
            // and either one that is null renders as "—".
            HeroIconLine(
                NccIcons.mappin,
                "${card.fromLabel ?: "—"} → ${card.toLabel ?: "—"}",
                metaPx,
                2,
            )
        }
        // Guest
        card.guestName?.takeIf { it.isNotEmpty() }?.let {
            // An empty guest name is treated like a null one, so no line is drawn.
            HeroIconLine(NccIcons.person, it, metaPx, 1)
        }
        // Meta · service
        NccText(
            text = heroMetaLine(card),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Caption, nlc),
                color = BkColor.muted,
            ),
        )

        // Child seat
        if (NccServiceRules.showsChildSeat(card)) {
            // The 2.dp top padding is added on top of the column's own spacing.
            NccChildSeatPill(modifier = Modifier.padding(top = 2.dp))
        }
    }
}
