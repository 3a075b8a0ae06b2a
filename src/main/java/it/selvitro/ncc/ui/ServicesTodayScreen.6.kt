package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccRadius

/** Hero card for the next ride: cover and details side by side on regular or wider layouts,
 *  cover stacked above the details otherwise. The whole card is one button. */
@Composable
private fun ServicesNextRideHero(
    card: ServiceCard,
    coverUrl: String,
    dayChip: String,
    countdown: String,
    onClick: () -> Unit,
) {
    val layout = nccLayout()
    val shape = RoundedCornerShape(NccRadius.card)
    val row = layout.isRegularOrWider
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            // 1.5dp translucent azure border around the card.
            .border(1.5.dp, BkColor.azure.copy(alpha = 0.55f), shape)
            // Single clickable for the whole card.
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("today-hero-next-ride"),
    ) {
    if (row) {
    // Regular or wider: the side-by-side cover + details row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(layout.pick(10.dp, 14.dp, 16.dp)),
        horizontalArrangement = Arrangement.spacedBy(layout.pick(16.dp, 20.dp, 24.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeroCover(
            coverUrl = coverUrl,
            modifier = Modifier.size(
                width = layout.pick(150.dp, 180.dp, 200.dp, 240.dp),
            height = layout.pick(120.dp, 112.dp, 120.dp, 144.dp),
            ),
        )
        // Weight gives the details whatever width the cover and chevron leave.
        HeroDetails(card = card, dayChip = dayChip, countdown = countdown, modifier = Modifier.weight(1f))
        // The chevron has no content description; the card's clickable already carries the button
        // role.
        Icon(
            imageVector = NccIcons.chevronRight,
            contentDescription = null,
            tint = BkColor.faint,
            modifier = Modifier.size(20.dp),
        )
    }
    } else {
    // Narrower layouts: give the cover the card's width above the details instead of
    // squeezing both into a cramped side-by-side row.
    Layout(
        contents = listOf(
            { HeroCover(coverUrl = coverUrl, modifier = Modifier) },
            { HeroDetails(card = card, dayChip = dayChip, countdown = countdown, modifier = Modifier) },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        measurePolicy = remember {
            // Stacks the cover slot above the details slot.
            MultiContentMeasurePolicy { (coverMeasurables, detailMeasurables), constraints ->
                val itemConstraints = constraints.copy(minHeight = 0)
                // Cover placeables come before detail placeables, so the loop below stacks the
                // cover on top. Each child is measured with a minimum height of 0 so it keeps its
                // own height instead of being stretched to the card's minimum.
                val placeables = coverMeasurables.map { it.measure(itemConstraints) } +
                    detailMeasurables.map { it.measure(itemConstraints) }
                // The widest child sets the width; with no children the minimum width is used.
                val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                // Heights add up because children are stacked, e.g. a 120px cover and 80px details
                // give 200px, then clamped to the incoming constraints.
                val height = placeables.sumOf { it.height }
                layout(
                    width.coerceIn(constraints.minWidth, constraints.maxWidth),
                    height.coerceIn(constraints.minHeight, constraints.maxHeight),
                ) {
                    // Running top offset: each child starts where the previous one ended.
                    // placeRelative keeps x = 0 at the start edge in right-to-left layouts.
                    var y = 0
                    placeables.forEach {
                        it.placeRelative(0, y)
                        y += it.height
                    }
                }
            }
        },
    )
    }    // else phone Compact
    }    // Box
}
