package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Fleet position pin: an avatar inside a shadowed, bordered circle, flanked by a
// name label; sizes and ring weight depend on selection.
@Composable
private fun FleetPositionPin(
    name: String?,
    isSelected: Boolean,
    active: Boolean,
) {
    val layout = nccLayout()
    // Also tints the halo shadow below.
    val ringColor = if (active) BkColor.ok else BkColor.azure
    // Each of the three pick variants grows by 8dp when selected, e.g. 36 to 44.
    val avatarSize = layout.pick(if (isSelected) 44.dp else 36.dp, if (isSelected) 46.dp else 38.dp, if (isSelected) 48f.dp else 40f.dp)
    // A lambda over a base modifier keeps both label copies identically styled, so their widths
    // always match.
    val label = @Composable { base: Modifier ->
        it.selvitro.ncc.design.NccText(
            text = name ?: "Autista",
            modifier = base.shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.1f), spotColor = Color.Black.copy(alpha = 0.1f)).background(BkColor.card, CircleShape).border(0.5.dp, BkColor.line, CircleShape).padding(horizontal = 9.dp, vertical = 4.dp),
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(size = layout.pick(12f, 13f, 13f), weight = FontWeight.SemiBold, color = BkColor.ink),
        )
    }
    // The invisible first label matches the visible one in text, style and width, so the avatar
    // sits at the Row's horizontal center; changing only one label breaks that balance.
    androidx.compose.foundation.layout.Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // LEFT dummy for visual symmetry; RIGHT name stays visible.
        label(Modifier.alpha(0f))
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.shadow(if (isSelected) 8.dp else 2.dp, CircleShape, ambientColor = ringColor, spotColor = ringColor).background(Color.White, CircleShape).border(if (isSelected) 3.dp else 2.dp, ringColor, CircleShape).padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection is carried by the heavier halo + ring above.
            it.selvitro.ncc.design.NccAvatar(name = name ?: "?", size = avatarSize)
        }
        // Must equal the left spacer to keep the avatar centered.
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        label(Modifier)
    }
}
