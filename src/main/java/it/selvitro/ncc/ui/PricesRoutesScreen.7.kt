package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccAccordionCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

/**
 * A collapsible pricing region: a header row (pin icon, label, bullet and trip count)
 * and the region's body content.
 */
@Composable
private fun RegionSection(
    region: PricingRegionGroup,
    isOpen: Boolean,
    onToggleRegion: () -> Unit,
    content: @Composable () -> Unit,
) {
    val nlc = nccLayout()
    // Every region shares the same test tag, so tests see one matching toggle per region.
    NccAccordionCard(
        open = isOpen,
        onToggle = onToggleRegion,
        testTag = "pricing-region-toggle",
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the Compact layout the pin icon is dropped, so the header row starts with the
                // label.
                if (nlc != NccLayoutClass.Compact) {
                    // The icon tracks the Body text size plus 3, so a Body size of 14 gives a 17dp
                    // icon.
                    Icon(
                        imageVector = Icons.Filled.PinDrop,
                        contentDescription = null,
                        modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 3).dp),
                        tint = BkColor.azure,
                    )
                }
                NccText(
                    text = region.label,
                    style = nccTextStyle(
                        size = NccFont.size(NccFont.Style.RowTitle, nlc) + 1f,
                        weight = FontWeight.Bold,
                        color = BkColor.ink,
                    ),
                )
                // The separator dot uses the fixed Meta style and does not scale with the layout
                // class, unlike the label and count beside it.
                NccText("\u00B7", style = nccFont(NccFont.Style.Meta, BkColor.faint))
                NccText(
                    text = trattaCountLabel(region.count),
                    style = nccTextStyle(
                        size = NccFont.size(NccFont.Style.Meta, nlc) + 1f,
                        weight = FontWeight.Medium,
                        color = BkColor.muted,
                    ),
                )
            }
        },
    ) {
        // The three pick values give padding of 10, 12 and 14dp across the layout classes, while
        // the spacing between items goes 10, 10 and 8dp.
        Column(
            modifier = Modifier.padding(nlc.pick(10.dp, 12.dp, 14.dp)),
            verticalArrangement = Arrangement.spacedBy(nlc.pick(10.dp, 10.dp, 8.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
