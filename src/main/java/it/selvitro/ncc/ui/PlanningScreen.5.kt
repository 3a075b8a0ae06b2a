package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningLane
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/** One lane's header cell — laneThumb + lane name + plate + maintenance icon. */
@Composable
private fun LaneHeader(lane: PlanningLane, height: Dp, compact: Boolean, nlc: NccLayoutClass) {
    Box(Modifier.fillMaxWidth().height(height)) {
        Row(
            Modifier.fillMaxSize().padding(start = 10.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bar height is the header height minus 22dp, so a 64dp header gives a 42dp accent
            // bar.
            Box(Modifier.width(3.dp).height(height - 22.dp).clip(RoundedCornerShape(2.dp)).background(laneAccent(lane)))
            if (!compact) LaneThumb(lane)
            // Weight 1 gives the text whatever width the bar and thumbnail leave, so long names
            // ellipsize instead of widening the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // A lane with no vehicle is muted and held to one line; a lane with a vehicle may
                // wrap to two lines before ellipsizing.
                NccText(
                    lane.name,
                    style = nccTextStyle(nlc.pick(13f, 14f, 14f), FontWeight.SemiBold, if (lane.vehicleId == null) BkColor.muted else BkColor.ink),
                    maxLines = if (lane.vehicleId == null) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The plate chip is skipped entirely when the lane has no plate.
                    lane.plate?.let { plate ->
                        NccText(
                            plate,
                            style = nccTextStyle(11f, FontWeight.SemiBold, BkColor.muted),
                            modifier = Modifier.background(BkColor.fieldBg, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                            maxLines = 1,
                        )
                    }
                    // Only an exact "maintenance" status shows the icon; its null description
                    // leaves it out of accessibility output.
                    if (lane.status == "maintenance") {
                        Icon(Icons.Filled.Build, null, Modifier.size(11.dp), tint = BkColor.amber)
                    }
                }
            }
        }
        // The separator is placed in the outer Box, not the Row, so the Row's start and end
        // padding does not apply to it.
        NccSeparator(Modifier.align(Alignment.BottomStart))
    }
}
