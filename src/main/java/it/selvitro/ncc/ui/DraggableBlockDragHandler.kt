/*
 * Tracks a vertical drag of a planning block and reports where it was dropped. Each drag move adds
 * its y delta to a shared offset. When the drag ends, the block's center plus that offset is
 * passed to onDrop (center 200 plus offset 45 gives 245), and the offset is reset to zero. A
 * cancelled drag resets the offset without reporting.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import it.selvitro.ncc.data.PlanningItem

private class DraggableBlockDragHandler(
    private val dragging: MutableState<Boolean>,
    private val onDrop: (PlanningItem, Float) -> Unit,
    private val item: PlanningItem,
    private val blockCenterY: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                dragging.value = false
                onDrop(item, blockCenterY.floatValue + dragOffsetY.floatValue)
                dragOffsetY.floatValue = 0f
            },
            onDragCancel = {
                dragging.value = false
                dragOffsetY.floatValue = 0f
            },
        ) { change, drag ->
            change.consume()
            // Only the vertical delta accumulates, so horizontal movement never affects the drop
            // position, though the change is still consumed.
            dragOffsetY.floatValue += drag.y
        }
    }
}
