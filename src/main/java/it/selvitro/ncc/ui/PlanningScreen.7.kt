package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningItem

// One lane: its background, hour slot grid, draggable planning blocks and bottom line.
@Composable
private fun LaneRow(
    items: List<PlanningItem>,
    slotWidthPx: Float,
    slotWidth: Dp,
    laneHeight: Dp,
    rowHeight: Dp,
    blockHeight: Dp,
    zebra: Boolean,
    onBoundsChanged: (ClosedFloatingPointRange<Float>) -> Unit,
    onDrop: (PlanningItem, Float) -> Unit,
    onTap: (PlanningItem) -> Unit,
) {
    // The lane spans 48 slots, two per hour, so the 24 hour columns below exactly fill this width.
    val widthDp = slotWidth * 48
    Box(
        modifier = Modifier
            .width(widthDp)
            .height(laneHeight)
            .background(if (zebra) BkColor.card2.copy(alpha = 0.45f) else BkColor.card.copy(alpha = 0.6f))
            .onGloballyPositioned { coords ->
                // Vertical bounds of the lane in root coordinates
                val start = coords.positionInRoot().y
                // The range is in pixels and is reported again on every layout change, so the
                // caller always sees the current lane position.
                onBoundsChanged(start..start + coords.size.height)
            },
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            for (h in 0 until 24) {
                Row(
                    modifier = Modifier
                        .width(slotWidth * 2)
                        .fillMaxHeight()
                        .background(if (isNotturna(h)) BkColor.bg2.copy(alpha = 0.5f) else Color.Transparent),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The stronger line marks the hour; the two equal-weight spacers put the
                    // fainter line at the half hour.
                    Box(Modifier.width(1.dp).fillMaxHeight().background(BkColor.line2.copy(alpha = BkColor.line2.alpha * 0.55f)))
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.width(1.dp).fillMaxHeight().background(BkColor.line.copy(alpha = BkColor.line.alpha * 0.45f)))
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // Blocks come after the grid so they draw over it; each is centred in its row, e.g.
        // rowHeight 40dp and blockHeight 28dp give top = 40·row + 6dp.
        items.forEach { item ->
            val top = rowHeight * item.row + (rowHeight - blockHeight) / 2
            DraggableBlock(item, slotWidthPx, top, blockHeight, onDrop, onTap)
        }
        // Drawn last so the bottom line stays above the blocks.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(1.dp)
                .background(BkColor.line),
        )
    }
}
