package it.selvitro.ncc.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.PlanningItem
import kotlin.math.roundToInt

// --------------------------- Draggable block ---------------------------

@Composable
private fun DraggableBlock(
    item: PlanningItem,
    slotWidthPx: Float,
    top: Dp,
    blockHeight: Dp,
    onDrop: (PlanningItem, Float) -> Unit,
    onTap: (PlanningItem) -> Unit
) {
    val density = LocalDensity.current
    // There is a 3dp inset on each side, so adjacent blocks keep a 6dp gap. For example, startSlot
    // 2 and durationSlots 3 at 100px per slot give left = 200px + 3dp and width = 300px − 6dp.
    val leftDp = with(density) { (item.startSlot * slotWidthPx).toDp() + 3.dp }
    val widthDp = with(density) { (item.durationSlots * slotWidthPx).toDp() - 6.dp }

    val dragOffset = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    // Y assoluta del centro del blocco (position in root + metà altezza)
    val centerRootY = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier
            .padding(start = leftDp, top = top)
            .width(widthDp)
            .height(blockHeight)
            .onGloballyPositioned { coords ->
                setBlockCenter(centerRootY, coords.positionInRoot().y + coords.size.height / 2f)
            }
            .pointerInput(item.id, item.source) {
                // Taps work on locked blocks too, because only dragging is skipped for locked
                // items.
                detectTapGestures { onTap(item) }
            }
    ) {
        // The drag offset sits on this inner box, so the outer box's measured center stays at the
        // resting position and the drag is not counted twice.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, readOffset(dragOffset).roundToInt()) }
                .then(
                    if (item.locked) Modifier else Modifier.pointerInput(item.id, item.source) {
                        // The drop Y is the block's resting center in root coordinates plus the
                        // vertical drag, so the caller receives the point where the center was
                        // released; horizontal movement is ignored. Every exit path resets the
                        // offset to 0, so the block snaps back until the caller moves it.
                        detectDragGestures(
                            onDragStart = {
                                dragging.setDragging(true)
                                dragOffset.floatValue = 0f
                            },
                            onDrag = { change, drag ->
                                change.consume()
                                dragOffset.floatValue += drag.y
                            },
                            onDragEnd = {
                                onDrop(item, readCenterY(centerRootY) + readOffset(dragOffset))
                                dragging.setDragging(false)
                                dragOffset.floatValue = 0f
                            },
                            onDragCancel = {
                                dragging.setDragging(false)
                                dragOffset.floatValue = 0f
                            }
                        )
                    }
                )
        ) {
            PlanningBlock(item, blockHeight, readDragging(dragging))
        }
    }
}

private fun readOffset(dragOffset: MutableFloatState): Float = dragOffset.floatValue

private fun readDragging(dragging: MutableState<Boolean>): Boolean = dragging.value

private fun MutableState<Boolean>.setDragging(dragging: Boolean) {
    this.value = dragging
}

private fun readCenterY(centerRootY: MutableFloatState): Float = centerRootY.floatValue
