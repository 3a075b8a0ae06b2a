package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningLane
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

// A lane is as tall as its largest overlap count, at least one row.
private fun laneHeight(rowHeight: Dp, maxOverlaps: Map<String, Int>, lane: PlanningLane): Dp =
    rowHeight * (maxOverlaps[lane.id] ?: 1)

// One label per hour, each spanning two slots; night hours are drawn fainter.
@Composable
private fun HourRuler(slotWidth: Dp, height: Dp, nlc: NccLayoutClass) {
    // Twenty-four boxes of two slots each make the ruler 48 slots wide; at a 20.dp slot it spans
    // 960.dp and must match the lane rows below to stay aligned.
    Row(modifier = Modifier.height(height)) {
        (0 until 24).forEach { h ->
            Box(
                modifier = Modifier.width(slotWidth * 2).fillMaxHeight(),
                contentAlignment = Alignment.CenterStart,
            ) {
                val tn = nlc.pick(12f, 12f, 13f)
                // Hours are zero-padded to two digits, so 7 shows as "07". Night hours use the
                // faint colour at 70% alpha.
                NccText(
                    String.format("%02d", h),
                    style = nccTextStyle(tn, FontWeight.SemiBold,
                        if (isNotturna(h)) BkColor.faint.copy(alpha = 0.7f)
                        else BkColor.muted,
                        true),
                )
            }
        }
    }
}
