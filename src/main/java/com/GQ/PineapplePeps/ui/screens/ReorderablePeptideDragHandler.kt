/*
 * Turns a long-press drag on one row into a move within the shared list state. Drag start records
 * this row's index and zeroes the offset, and each drag event adds its vertical movement to that
 * offset. Drag end turns the total offset into whole rows, rewrites the list and reports the new
 * id order. End and cancel both reset the index to -1 and the offset to zero, so no row stays
 * marked as dragging.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.GQ.PineapplePeps.data.model.Peptide
import kotlin.math.roundToInt

/**
 * Long-press drag handler for one row of the reorderable peptide list.
 * On release the row moves by the number of whole rows dragged and the new id order is reported.
 */
internal class ReorderablePeptideDragHandler(
    private val index: Int,
    private val draggingIdx: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val rowHeightPx: Float,
    private val onReorder: (List<String>) -> Unit,
    private val items: MutableState<List<Peptide>>
) : PointerInputEventHandler {
    /**
     * Runs inside pointerInput, so one handler instance serves one row and keeps its own index.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingIdx.intValue = index; dragOffsetY.floatValue = 0f
            },
            onDragEnd = {
                val from = draggingIdx.intValue
                val steps = if (from >= 0) (dragOffsetY.floatValue / rowHeightPx).roundToInt() else 0
                val to = if (from >= 0) (from + steps).coerceIn(0, items.value.size - 1) else -1
                if (from >= 0 && to >= 0 && to != from) {
                    // removeAt runs before add, so later items shift down first; with rowHeightPx
                    // 100, an offset of 160 rounds to 2 steps, so the row at 1 lands exactly at
                    // index 3.
                    val reordered = items.value.toMutableList().apply { add(to, removeAt(from)) }
                    // Writing the shared state first means any reader of items sees the new order
                    // before the callback runs.
                    items.value = reordered
                    // Only ids are passed on, in the new order, so the receiver can store the
                    // order without the Peptide objects.
                    onReorder(reordered.map { it.id })
                }
                draggingIdx.intValue = -1;
                dragOffsetY.floatValue = 0f
            },
            onDragCancel = { draggingIdx.intValue = -1; dragOffsetY.floatValue = 0f },
            onDrag = { _, drag ->
                dragOffsetY.floatValue += drag.y
            }
        )
    }
}
