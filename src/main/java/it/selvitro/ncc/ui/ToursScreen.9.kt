package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.TourDeparture
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun DepartureRow(departure: TourDeparture, onClick: (() -> Unit)?) {
    // The two price chips share the main line on wider layouts. On
    // compact widths the chips drop to a second line below the label.
    val layout = nccLayout()
    // Only Compact moves the chips below. Regular and Expanded keep them inline.
    val chipsBelow = layout == NccLayoutClass.Compact

    val shape = RoundedCornerShape(NccRadius.tile)

    // Declared once and called from exactly one of two places, chosen by chipsBelow, so the chips
    // never render twice.
    @Composable
    fun priceChips() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TourPriceChip("Berlina", departure.sedanNet)
            TourPriceChip("Minivan", departure.minivanNet)
        }
    }

    // Clipping comes before background and clickable so the ripple stays inside the rounded tile.
    // A null onClick adds no clickable, so the row is not interactive. An inactive departure gets
    // an amber border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = 1.dp,
                color = if (departure.active) BkColor.line else BkColor.amber.copy(alpha = 0.5f),
                shape = shape,
            )
            .then(onClick?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .testTag("tours-departure-row")
            .padding(
                horizontal = layout.pick(compact = 10.dp, regular = 14.dp, expanded = 14.dp),
                vertical = layout.pick(compact = 10.dp, regular = 10.dp, expanded = 9.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Icon-tile prefix.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        BkColor.azure.copy(alpha = 0.08f),
                        RoundedCornerShape(9.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative, so it has no content description. The row's text carries the
                // meaning.
                Icon(
                    NccIcons.clock,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(layout.pick(compact = 17.dp, regular = 18.dp, expanded = 19.dp)),
                )
            }
            // weight(1f) gives the text column only the width left after the icon tile, inline
            // chips and chevron, so long labels wrap (up to 2 lines) instead of pushing those out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                NccText(
                    departure.label,
                    maxLines = 2,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.RowTitle, layout),
                        FontWeight.SemiBold,
                        color = BkColor.ink,
                    ),
                )
                // The caption is omitted entirely when pickupTime is null, leaving just the label.
                departure.pickupTime?.let { pickup ->
                    NccText(
                        "partenza $pickup",
                        style = nccFont(NccFont.Style.Caption, color = BkColor.muted),
                    )
                }
            }
            if (!chipsBelow) priceChips()
            Icon(
                NccIcons.chevronRight,
                contentDescription = null,
                tint = BkColor.faint,
                modifier = Modifier.size(18.dp),
            )
        }

        // Chips under the label sit inside a leading padding equal to
        // the icon-tile footprint (32dp) plus its spacing (10dp) so they
        // line up with the text column above.
        if (chipsBelow) {
            Box(modifier = Modifier.padding(start = 42.dp), contentAlignment = Alignment.TopStart) {
                priceChips()
            }
        }
    }
}
