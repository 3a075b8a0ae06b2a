package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/**
 * Draws one planning item. The height is a minimum, so the content can make the block taller. An
 * elevated block is drawn at 85% opacity.
 */
@Composable
private fun PlanningBlock(
    item: PlanningItem,
    height: Dp,
    elevated: Boolean = false,
) {
    // External items use the muted colour for the bar, tint, border and time text.
    val external = item.isExternal()
    val accent = if (external) BkColor.muted else BkColor.azure
    val shape = RoundedCornerShape(10.dp)
    // The white layer goes under the translucent accent so the 12% tint sits on opaque white
    // rather than on whatever is behind the block. Clipping before both backgrounds keeps the fill
    // inside the rounded corners. On conflict, a 2 dp amber border replaces the accent border.
    Box(
        modifier = Modifier
            .alpha(if (elevated) 0.85f else 1f) // semitrasparente quando sollevato
            .fillMaxWidth()
            .heightIn(min = height)
            .clip(shape)
            .background(Color.White)
            .background(accent.copy(alpha = 0.12f))
            .border(
                width = if (item.conflict) 2.dp else 1.dp,
                color = if (item.conflict) BkColor.amber else accent.copy(alpha = 0.35f),
                shape = shape,
            )
            .testTag("planning-block-${item.id}"),
    ) {
        // Box children overlap, so this 3 dp bar sits under the column. The column's 10 dp start
        // padding keeps the text clear of it.
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent)) // bordo colorato a sinistra
        Column(
            modifier = Modifier.padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ora + indicatori (lock/pax/seggiolino/conflitto)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Weight 1 gives the time whatever width the indicators leave, so the time is
                // truncated with an ellipsis first. Blocks of 3 or more slots use 12 sp instead of
                // 10.5 sp.
                NccText(
                    text = planningBlockTime(item),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = nccTextStyle(
                        if (item.durationSlots >= 3) 12f else 10.5f,
                        FontWeight.Bold,
                        if (external) BkColor.muted else BkColor.azure2,
                        true,
                    ),
                )
                if (item.locked) { // vettura vincolata dalla gara
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "Vettura vincolata dalla gara",
                        modifier = Modifier.size(10.dp),
                        tint = BkColor.muted,
                    )
                }
                if (item.pax > 0) {
                    Row(
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.85f), CircleShape)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // No description here, because the count next to it carries the meaning.
                        Icon(
                            Icons.Filled.Groups,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = BkColor.muted,
                        )
                        NccText(
                            text = item.pax.toString(),
                            maxLines = 1,
                            style = nccTextStyle(11f, FontWeight.Bold, BkColor.muted),
                        )
                        // The child seat icon lives inside the pax chip, so it is never shown when
                        // pax is 0, even if childSeat is set.
                        if (item.childSeat) {
                            Icon(
                                Icons.Filled.ChildCare,
                                contentDescription = "Seggiolino",
                                modifier = Modifier.size(12.dp),
                                tint = BkColor.amber,
                            )
                        }
                    }
                }
                if (item.conflict) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = "Si accavalla",
                        modifier = Modifier.size(11.dp),
                        tint = BkColor.amber,
                    )
                }
            }
            NccText(
                text = item.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nccTextStyle(12f, FontWeight.SemiBold, BkColor.ink),
            )
            // The agency appears only when it is non-null and the block spans at least 3 slots,
            // the same threshold that enlarges the time.
            item.agency?.let { agency ->
                if (item.durationSlots >= 3) { // sui blocchi lunghi anche l'agenzia
                    NccText(
                        text = agency,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = nccTextStyle(10.5f, FontWeight.Medium, BkColor.muted),
                    )
                }
            }
        }
    }
}
