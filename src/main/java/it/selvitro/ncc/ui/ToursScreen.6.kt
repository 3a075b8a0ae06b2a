package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Header drawn above each tour region section: the section's title in a row,
// with a pin icon and a region pill for the home section.
@Composable
private fun RegionSectionHeader(section: TourRegionSection) {
    // Shared by the icon and title sizing so both scale together.
    val nlc = nccLayout()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (section.isHome) {
            // Decorative, so no content description; the pill carries the home meaning as text.
            // Size is the body font size plus 3, e.g. 16 gives 19 dp.
            Icon(
                Icons.Filled.PinDrop,
                contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 3).dp),
            )
        }
        // Marked as a heading so screen readers can jump between sections; the title is uppercased
        // only for display.
        NccText(
            text = section.title.uppercase(),
            modifier = Modifier.semantics { heading() },
            style = nccTextStyle(
                NccFont.size(NccFont.Style.CardLabel, nlc) + 1,
                FontWeight.Bold,
                color = if (section.isHome) BkColor.azure else BkColor.muted,
                letterSpacing = 0.6f,
            ),
        )
        if (section.isHome) {
            NccPill("La tua regione", tone = BkChipTone.Azure)
        }
    }
}
